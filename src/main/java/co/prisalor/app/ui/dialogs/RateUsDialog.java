/*
 * Builds and shows a rating prompt with three buttons: rate, send feedback and later. Each button
 * logs a debug line, records an analytics event under the "client_app_rating" category with its
 * own action name, and dismisses the dialog. The rate button also opens the store listing and
 * marks rating as done through the rating service. The feedback button opens a support email built
 * from the user's profile.
 */
package co.prisalor.app.ui.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.app.utils.LogMailerUtil;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.UIUtils;
import co.prisalor.zeus.UserProfile;

public class RateUsDialog extends CustomFragmentDialog {
    private static final String LOG_TAG = RateUsDialog.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        final View view = inflater.inflate(R.layout.rate_us_dialog, null);

        // The builder's show() both creates and displays the dialog, so the listeners and tint
        // below are applied to a dialog that is already visible; the same instance is returned at
        // the end.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .show();

        final AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        // Recorded on each onCreateDialog call, before any button is pressed.
        tracker.trackEventWithoutLabel("client_app_rating", "pop_up_shown");

        view.findViewById(R.id.rate_us).setOnClickListener(v -> onRateClicked(tracker, dialog, v));

        view.findViewById(R.id.send_feedback).setOnClickListener(v -> onFeedbackClicked(tracker, dialog, v));

        view.findViewById(R.id.cancel).setOnClickListener(v -> onLaterClicked(tracker, dialog, v));

        UIUtils.tintDialog(dialog, getResources().getColor(R.color.theme_color));

        return dialog;
    }

    final void onRateClicked(final AnalyticsTracker tracker, AlertDialog dialog, View v) {
        WiccaLogger.debug(LOG_TAG, "Go to Play Store");

        tracker.trackEventWithoutLabel("client_app_rating", "rate_button_clicked");

        // Rating is marked done after the launch attempt whatever its outcome, because
        // launchPlayStore only logs the missing-store error and does not pass it on.
        launchPlayStore();
        ServiceFactory.getRatingService().markRatingDone();

        dialog.dismiss();
    }

    final void onFeedbackClicked(AnalyticsTracker tracker, AlertDialog dialog, View v) {
        WiccaLogger.debug(LOG_TAG, "Send feedback");

        tracker.trackEventWithoutLabel("client_app_rating", "feedback_button_clicked");

        sendFeedbackEmail();

        dialog.dismiss();
    }

    static void onLaterClicked(AnalyticsTracker tracker, AlertDialog dialog, View v) {
        WiccaLogger.debug(LOG_TAG, "Not now");

        tracker.trackEventWithoutLabel("client_app_rating", "later_button_clicked");

        dialog.dismiss();
    }


    private void launchPlayStore() {
        Uri appStoreUri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, appStoreUri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            WiccaLogger.debug(LOG_TAG, "Unable to find Play Store app");
        }
    }

    private void sendFeedbackEmail() {
        UserProfile userProfile = ServiceFactory.getZeusService().getProfile();
        // The support address is chosen by the profile's isIndia flag, and the user's guid is
        // passed with it.
        LogMailerUtil.sendSupportEmail(getActivity(), LogMailerUtil.getSupportEmailAddress(userProfile.isIndia()),
                userProfile.getGuid());
    }
}
