/*
 * Renders each call-log entry as a row showing the call's clock time and a duration line. The
 * duration line is built from a string template and displayed as HTML. Rows are recycled through a
 * holder stored in the view's tag, so inflation and lookups happen only for new views.
 */
package co.prisalor.app.ui.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import co.prisalor.R;
import co.prisalor.atropos.CallLog;
import co.prisalor.utils.TaggerString;

import java.text.SimpleDateFormat;
import java.util.List;

public class CallLogListAdapter extends ArrayAdapter<CallLog> {

    /**
     * Twelve-hour clock with an AM/PM marker, e.g. 14:05 prints as "2:05 PM"; no date is shown.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a");

    public CallLogListAdapter(Context context, List<CallLog> items) {
        super(context, 0, items);

    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Only a fresh view is inflated and given a holder; a recycled view already carries its
        // holder in the tag.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.call_log_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        }


        ViewHolder holder = (ViewHolder) view.getTag();

        CallLog callLog = getItem(position);

        String formattedCallTime = TIME_FORMAT.format(callLog.epochTime);
        holder.time.setText(formattedCallTime);

        // The resource string is a template whose "duration" placeholder receives the mm:ss text,
        // and the result may contain HTML markup.
        TaggerString durationString = TaggerString.from(getContext().getString(R.string.call_duration));
        durationString.with("duration", getCallDurationString((float) callLog.duration));
        String formattedString = durationString.format();
        holder.costAndDuration.setText(Html.fromHtml(formattedString));

        return view;
    }

    /**
     * Splits seconds into whole minutes and leftover seconds, dropping fractions. For example, 125
     * gives "02:05"; minutes never roll into hours, so 3725 gives "62:05".
     */
    private static String getCallDurationString(float duration) {
        int minutes = (int) (duration / 60);
        int seconds = (int) (duration % 60);
        return String.format("%02d:%02d", minutes, seconds);
    }

    static class ViewHolder {
        @InjectView(R.id.time)
        TextView time;
        @InjectView(R.id.cost_and_duration)
        TextView costAndDuration;

        private ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
