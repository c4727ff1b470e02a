/*
 * Drives the roaming warning end to end. The emulated network country is changed and a
 * connectivity broadcast is sent; the roaming service then reports whether the device is abroad,
 * and launching MainActivity shows the warning dialog. Accepting roaming mode from the dialog
 * stops the warning until the network is home again, which turns roaming mode off. Keeping the
 * home number silences the warning for the current country only, so a move to France brings it
 * back.
 */
package co.prisalor.app.location_detection;

import static co.prisalor.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;

import co.prisalor.R;
import co.prisalor.app.SignedInApp;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The network's country against the active number's: a change of network tells the app it is roaming. */
@RunWith(RobolectricTestRunner.class)
public class RoamingTest {

    @Test
    public void abroadTheUserIsWarnedUntilRoamingModeIsOnAndBackHomeItGoesOff() throws Exception {
        SignedInApp user = new SignedInApp("1", "415564");
        RoamingWarnService roaming = ServiceFactory.getRoamingWarnService();
        // Waits until the service reports VoIP out enabled before changing networks; at home no
        // warning is due.
        waitFor(() -> roaming.isVoipOutEnabled() ? true : null);
        assertFalse(roaming.isRoamingWarningDue());

        networkChangesTo(user, "gb");
        assertTrue(roaming.isRoamingWarningDue());
        // setup takes the activity through creation and resume, after which the warning is the
        // latest dialog shown.
        Robolectric.buildActivity(MainActivity.class, new Intent(user.app, MainActivity.class)).setup();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        // The enable roaming button must be visible before it is clicked.
        assertEquals(View.VISIBLE, warning.findViewById(R.id.enable_roaming_button).getVisibility());
        // The click switches the roaming mode preference on and clears the due warning.
        warning.findViewById(R.id.enable_roaming_button).performClick();
        assertTrue(ServiceFactory.getUserPreferenceService().isRoamingModeEnabled());
        assertFalse(roaming.isRoamingWarningDue());

        networkChangesTo(user, "us");
        // Only the network change home is needed to turn roaming mode off.
        assertFalse("roaming mode ends at home", ServiceFactory.getUserPreferenceService().isRoamingModeEnabled());
    }

    @Test
    public void keepingTheHomeNumberAbroadEndsTheCallWarningInThatCountryOnly() throws Exception {
        SignedInApp user = new SignedInApp("1", "415572");
        RoamingWarnService roaming = ServiceFactory.getRoamingWarnService();
        waitFor(() -> roaming.isVoipOutEnabled() ? true : null);
        networkChangesTo(user, "gb");
        // Abroad on GB with VoIP out enabled, the warning must be due.
        assertTrue(roaming.shouldShowRoamingWarning());

        Robolectric.buildActivity(MainActivity.class, new Intent(user.app, MainActivity.class)).setup();
        Dialog warning = ShadowDialog.getLatestDialog();
        // Choosing the home number opens a second alert dialog, whose positive button confirms the
        // choice.
        warning.findViewById(R.id.home_number_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until the first warning dialog is no longer showing before checking the state.
        waitFor(() -> warning.isShowing() ? null : true);
        assertFalse(roaming.shouldShowRoamingWarning());

        // Only the network country changes here, with no broadcast, and the warning is due again
        // for France.
        shadowOf((TelephonyManager) user.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("fr");
        assertTrue(roaming.shouldShowRoamingWarning());
    }

    /**
     * Sets the emulated network country, sends a connectivity broadcast, and blocks until the
     * roaming state matches, so callers see the new state.
     */
    private static void networkChangesTo(SignedInApp user, String country) {
        // Any country other than us, the test users' home country, counts as abroad.
        boolean abroad = !"us".equals(country);
        shadowOf((TelephonyManager) user.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(country);
        user.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Polls until isRoamingInternationally equals abroad, whichever way the change goes.
        waitFor(() -> ServiceFactory.getRoamingWarnService().isRoamingInternationally() == abroad ? true : null);
    }
}
