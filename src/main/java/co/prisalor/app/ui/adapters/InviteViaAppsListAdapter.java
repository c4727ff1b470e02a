/*
 * Shows each ShareAppInfo as a row with the app's label and icon resource.
 */
package co.prisalor.app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.ui.ShareAppInfo;

import java.util.List;

/**
 * Adapter for apps used to share contact invitation
 */
public class InviteViaAppsListAdapter extends ArrayAdapter<ShareAppInfo> {

    public InviteViaAppsListAdapter(Context context, List<ShareAppInfo> apps) {
        // Resource id 0 is passed because getView inflates its own row layout rather than using
        // the base class's.
        super(context, 0, apps);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and only its text and icon are replaced.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.inviteapp_picker, parent, false);
        }

        final ShareAppInfo data = getItem(position);
        final TextView label = (TextView) convertView.findViewById(R.id.invite_app_name);
        label.setText(data.label);
        final ImageView icon = (ImageView) convertView.findViewById(R.id.invite_app_logo);
        icon.setImageResource(data.icon);

        return convertView;
    }
}
