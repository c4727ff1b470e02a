/*
 * Fills a list with phone numbers, one row each, showing the number text, a country flag and an
 * options icon. The icon is a tick for the profile's active number, a delete button for other
 * numbers when the adapter is deletable, and hidden otherwise. Tapping delete opens a confirmation
 * dialog. Confirming shows a progress dialog and asks the Zeus service to remove the number. The
 * row is dropped only once that future succeeds; on failure a generic error is shown.
 */
package co.prisalor.app.ui.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.modules.ErrorStatesManager;
import co.prisalor.app.utils.ResourceUtils;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.UIUtils;
import co.prisalor.zeus.UserProfile;
import co.prisalor.zeus.ZeusUserProfile;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import java.util.ArrayList;

public class PhoneNumberAdapter extends ArrayAdapter<PhoneNumber> {

    private static final String LOG_TAG = PhoneNumberAdapter.class.getSimpleName();

    /**
     * Layout inflated for each new row, also handed to the ArrayAdapter constructor as its
     * resource id.
     */
    private int layoutId;
    /**
     * Decides whether rows other than the active number get a delete button or a hidden options
     * icon.
     */
    private boolean areNumbersDeletable;

    public PhoneNumberAdapter(Context context, int id, ArrayList<PhoneNumber> phones, boolean deletableNumbers) {
        super(context, id, phones);
        layoutId = id;
        areNumbersDeletable = deletableNumbers;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so a view is inflated and tagged with a ViewHolder only when no
        // convertView is offered, and the tag read below holds a holder for views this adapter
        // made.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder holder = (ViewHolder)convertView.getTag();
        ZeusService zeus = ServiceFactory.getZeusService();
        // The profile is read on every bind, so the tick follows whichever number is active at
        // that moment.
        UserProfile userProfile = zeus.getProfile();

        PhoneNumber number = getItem(position);
        if (number != null) {

            int flagResId = ResourceUtils.getCountryFlagResId(PhoneNumberBoilingUtils.getRegionCode(number,
                    "ZZ"),
                    getContext());

            holder.phoneNumber.setText(number.toString());
            holder.country.setImageResource(flagResId);

            // A recycled row may carry another number's delete listener, so the active branch
            // clears it before showing the tick.
            if (number.equals(userProfile.getActiveNumber())) {
                holder.options.setOnClickListener(null);
                holder.options.setImageResource(R.drawable.country_selection_tick);
                holder.options.setVisibility(View.VISIBLE);
            }
            else {
                if (areNumbersDeletable) {
                    holder.options.setOnClickListener(createOptionsListener(number, getContext()));
                    holder.options.setImageResource(R.drawable.close);
                }
                else {
                    holder.options.setVisibility(View.INVISIBLE);
                }
            }

        }
        return convertView;
    }

    private View.OnClickListener createOptionsListener(final PhoneNumber number, final Context context) {
        return view -> showDeleteConfirmation(context, number, view);
    }

    /**
     * The positive button dismisses and starts the deletion; the negative button only dismisses.
     * The dialog is tinted after show() with the theme color.
     */
    private void showDeleteConfirmation(final Context context, final PhoneNumber number, final View view) {
        AlertDialog deleteConfirmDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.confirm_delete)
                .setMessage(number.getFormattedNumber())
                .setPositiveButton(R.string.delete, (DialogInterface dialogInterface, int i) ->
                        onDeleteConfirmed(number, dialogInterface, i)
                ).setNegativeButton(R.string.cancel,
                        PhoneNumberAdapter::dismissDialog
                ).show();
        Integer dialogTitleColor = context.getResources().getColor(R.color.theme_color);
        UIUtils.tintDialog(deleteConfirmDialog, dialogTitleColor);
    }

    private void onDeleteConfirmed(PhoneNumber number, DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        deleteNumber(number);
    }

    private static void dismissDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Calls removeNumber on the service and only removes the row from the adapter once that future
     * succeeds.
     */
    private void deleteNumber(final PhoneNumber number) {
        // This progress dialog stays up until the removal future completes, whether it succeeds or
        // fails.
        final ProgressDialog dialog = ProgressDialog.show(getContext(), "", getContext().getString(R.string.please_wait));
        dialog.show();
        // The callback runs on whatever thread completes the future, so both paths post their UI
        // work through runOnUiThread. getContext() must be an Activity for success and an
        // AppCompatActivity for failure, or these casts throw.
        Futures.addCallback(ServiceFactory.getZeusService().removeNumber(number), new FutureCallback<ZeusUserProfile>() {
            @Override
            public void onSuccess(ZeusUserProfile userProfile) {
                ((Activity) getContext()).runOnUiThread(() -> this.dismissAndRemove(dialog, number));
            }

            final void dismissAndRemove(ProgressDialog dialog, PhoneNumber number) {
                dialog.dismiss();
                // remove() drops the item from the adapter's list and refreshes the view, so the
                // row disappears only after the service has confirmed.
                remove(number);
            }

            @Override
            public void onFailure(Throwable t) {
                final AppCompatActivity context = (AppCompatActivity)getContext();
                context.runOnUiThread(() -> {
                    dialog.dismiss();
                    ErrorStatesManager.showGenericError(context, context.getSupportFragmentManager());
                });
            }
        });

    }

    /**
     * Holds a row's three views so getView does not look them up on every bind; ButterKnife.inject
     * fills them in the constructor.
     */
    static class ViewHolder {
        @InjectView(R.id.phone_number)
        TextView phoneNumber;

        @InjectView(R.id.phone_country)
        ImageView country;

        @InjectView(R.id.options_imgview)
        ImageView options;

        public ViewHolder(View v) {
            ButterKnife.inject(this, v);
        }
    }
}
