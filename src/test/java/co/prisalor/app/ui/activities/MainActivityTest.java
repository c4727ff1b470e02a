/*
 * Drives the home screen of a signed-in user under Robolectric. Each test builds MainActivity from
 * an intent, drains the main looper, then checks which fragment fills the content area, which
 * dialog or prompt is up, or which screen was started. Deep-link and notification extras arrive
 * either in the launching intent or through onNewIntent. Prompts and one-time screens depend on
 * flags in the default key-value store, which the tests set or clear before building the activity,
 * because the screen reads them while it starts.
 */
package co.prisalor.app.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.SignedInApp;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.dialogs.DomesticCallingNotSupportedDialog;
import co.prisalor.app.ui.fragments.OthersFragment;
import co.prisalor.app.ui.fragments.PromotionsFragment;
import co.prisalor.push.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The home screen's deep links, pushed texts, due prompts and one-time screens, for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void deepLinksOpenTheirTabsAndAPushedTextIsShown() throws Exception {
        new SignedInApp("1", "415555");
        Intent offers = new Intent(Intent.ACTION_VIEW, Uri.parse("ringo://screen/offers"))
                .putExtra(MessageHandler.NOTIFICATION_TEXT, "Free minutes this weekend");
        MainActivity home = Robolectric.buildActivity(MainActivity.class, offers).setup().get();
        // Draining the main looper runs the fragment transaction and the notification dialog
        // posted during startup before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(home) instanceof PromotionsFragment);
        assertEquals("Free minutes this weekend",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // A second link goes to the running instance through onNewIntent, as a new intent would
        // arrive, and it switches the shown tab.
        home.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ringo://screen/others")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(home) instanceof OthersFragment);
        // The others tab is the fifth one, at index 4.
        assertEquals(4, ((TabLayout) home.findViewById(R.id.main_tabs)).getSelectedTabPosition());
    }

    @Test
    public void aMoveToACountryWithoutCallFlowsPromptsOnceOnTheHomeScreen() throws Exception {
        new SignedInApp("1", "415555");
        // The flag is set before the activity is built, so the screen finds it while starting.
        KVStoreManager.getDefaultStore().putBoolean("show_domestic_not_supported_dialog", true);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The prompt is a dialog fragment whose tag is the home screen's simple class name.
        DomesticCallingNotSupportedDialog prompt = (DomesticCallingNotSupportedDialog)
                home.getSupportFragmentManager().findFragmentByTag(MainActivity.class.getSimpleName());
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the prompt clears the flag, so the next start of the home screen finds no
        // prompt to show.
        assertFalse(KVStoreManager.getDefaultStore().getBoolean("show_domestic_not_supported_dialog"));
    }

    @Test
    public void anIndianUserIsShownTheDomesticInterstitialOnceAndRoamingWithRoamingModeTheRoamingOne() throws Exception {
        SignedInApp user = new SignedInApp("91", "980059");
        // On the first run, no one-time screen has been shown.
        KVStoreManager.getDefaultStore().clear();
        // Each call builds a fresh home screen, so the three calls check what three successive
        // launches start.
        assertEquals(IndiaInterstitialScreenActivity.class, dismissOneTimeScreen(R.id.get_calling_button));

        // The network now reports a British country code for a user with an Indian number, and
        // roaming mode is on, so the next launch starts the roaming screen instead of the domestic
        // one.
        shadowOf((TelephonyManager) user.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("gb");
        ServiceFactory.getRoamingWarnService().updateRoamingStatus(false);
        ServiceFactory.getUserPreferenceService().setRoamingModeEnabled(true);
        assertEquals(RoamingInterstitialActivity.class, dismissOneTimeScreen(R.id.got_it_button));
        // With both interstitials dismissed, the third launch moves on to the Wi-Fi tour, so
        // neither earlier screen comes back.
        assertEquals(WiFiTourActivity.class, dismissOneTimeScreen(R.id.got_it));
    }

    /** Opens the home screen, taps the button of the one-time screen it starts and returns that screen's class. */
    private static Class<?> dismissOneTimeScreen(int button) throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        // The started screen's class is resolved from the intent's component name and built with
        // that same intent, so it sees the extras the home screen set.
        Activity screen = (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        screen.findViewById(button).performClick();
        // Tapping the button must close the screen, or the helper fails here.
        assertTrue(screen.isFinishing());
        return screen.getClass();
    }

    private static Fragment shown(MainActivity home) {
        // Returns the fragment currently in the home screen's content container, or null when none
        // is attached.
        return home.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }
}
