/*
 * Shows a non-cancelable roaming prompt with three choices: turn on roaming mode, add a local
 * number, or keep the home number after a second confirmation. The services from ServiceFactory
 * and the theme color are fetched once in onCreateDialog and passed into each click handler. When
 * the roaming warn service reports VoIP-out as disabled, the description text changes and the
 * enable button is hidden. The enable path needs setRootView to have been called first, since its
 * Snackbar is anchored to that view.
 */
package co.prisalor.app.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.location_detection.RoamingWarnService;
import co.prisalor.app.services.UserPreferenceService;
import co.prisalor.app.ui.activities.AddNumberActivity;
import co.prisalor.utils.UIUtils;

public class RoamingDialog extends CustomFragmentDialog {

    private static final String LOG_TAG = RoamingDialog.class.getSimpleName();

    private View rootView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();

        final LayoutInflater inflater = LayoutInflater.from(activity);

        final View view = inflater.inflate(R.layout.roaming_dialog, null);

        RoamingWarnService roamingWarnService = ServiceFactory.getRoamingWarnService();

        // The enable button hidden here still gets its click listener below, but a gone view
        // cannot be tapped.
        if (!roamingWarnService.isVoipOutEnabled()) {
            TextView roamingDescription = (TextView) view.findViewById(R.id.roaming_mode_description);
            roamingDescription.setText(R.string.roaming_dialog_local_number);
            view.findViewById(R.id.enable_roaming_button).setVisibility(View.GONE);
        }

        final UserPreferenceService userPreferenceService = ServiceFactory.getUserPreferenceService();

        // Used as the Snackbar's settings action; it starts a view intent on a fixed app-scheme
        // URI.
        final View.OnClickListener roamingPreferenceListener = (v) -> openOtherScreen(activity, v);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .create();

        // With cancel turned off, back presses and outside taps do nothing, so the user must pick
        // one of the buttons.
        setCancelable(false);

        view.findViewById(R.id.enable_roaming_button).setOnClickListener(v -> {
            onEnableRoamingClicked(userPreferenceService, roamingPreferenceListener, v);
        });

        view.findViewById(R.id.add_local_button).setOnClickListener(v -> {
            openAddNumber(activity, v);
        });

        final int color = getResources().getColor(R.color.theme_color);

        view.findViewById(R.id.home_number_button).setOnClickListener((v) -> {
            showRoamingConfirmation(activity, roamingWarnService, color, v);
        });

        UIUtils.tintDialog(dialog, color);

        return dialog;
    }

    static void openOtherScreen(FragmentActivity activity, View v) {
        Uri appUri = Uri.parse("ringo://screen/others");
        activity.startActivity(new Intent(Intent.ACTION_VIEW, appUri));
    }

    private void onEnableRoamingClicked(UserPreferenceService userPreferenceService,
                                        View.OnClickListener roamingPreferenceListener, View v) {
        // The dialog is dismissed first, then the preference is saved and a Snackbar offers a
        // shortcut to settings; rootView must be non-null here because Snackbar.make needs a view
        // to attach to.
        dismiss();
        userPreferenceService.setRoamingModeEnabled(true);
        Snackbar.make(rootView, R.string.roaming_mode_enabled, Snackbar.LENGTH_SHORT)
                .setAction(R.string.settings, roamingPreferenceListener)
                .show();
    }

    private void openAddNumber(FragmentActivity activity, View v) {
        dismiss();
        startActivity(new Intent(activity, AddNumberActivity.class));
    }


    /**
     * Opens a second dialog on top instead of replacing this one, so only a yes closes both
     * dialogs.
     */
    final void showRoamingConfirmation(final FragmentActivity activity, RoamingWarnService roamingWarnService, final int color, View v) {
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.warning)
                .setMessage(R.string.roaming_confirmation)
                .setPositiveButton(R.string.yes, (d, j) -> confirmRoaming(roamingWarnService, d, j))
                .setNegativeButton(R.string.no, (d, i) -> dismissDialog(d, i))
                .create();
        UIUtils.tintDialog(dialog, color);
        dialog.show();
    }

    private void confirmRoaming(RoamingWarnService roamingWarnService, DialogInterface dialog, int i) {
        // Yes closes the confirmation and this dialog, then stores the home number country through
        // the roaming warn service.
        dialog.dismiss();
        dismiss();
        roamingWarnService.saveHomeNumberCountry();
    }

    /**
     * No closes only the confirmation, leaving the non-cancelable roaming dialog open for another
     * choice.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Supplies the view the Snackbar attaches to after roaming mode is enabled; it must be set
     * before that button can be used.
     */
    public void setRootView(View rootView) {
        this.rootView = rootView;
    }
}
