/*
 * Drives the rate-us prompt through MainActivity. Call-back events are fired on the shared service
 * to build up a count, and MainActivity is started after each step so it can decide whether to
 * prompt. The last dialog Robolectric recorded tells whether the prompt showed. The single test
 * depends on state kept between its steps, the call-back count and the rating store's last-shown
 * time, so its steps must run in this order.
 */
package co.prisalor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import co.prisalor.R;
import co.prisalor.app.SignedInApp;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rate-us prompt comes after ten call-backs and two weeks, and stops once the user rated. */
@RunWith(RobolectricTestRunner.class)
public class RateUsTest {

    @Test
    public void thePromptWaitsForTenCallBacksAndTwoWeeksAndRatingOpensTheStoreOnce() throws Exception {
        SignedInApp user = new SignedInApp("1", "415563");
        // Nine call-backs are one short of ten, so this start must not show the prompt.
        callBacks(9);
        assertFalse(promptShown(user));

        callBacks(1);
        Robolectric.buildActivity(MainActivity.class, new Intent(user.app, MainActivity.class)).setup();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Cancelling dismisses the prompt without rating, so a later prompt is still allowed.
        prompt.findViewById(R.id.cancel).performClick();
        assertFalse(prompt.isShowing());

        // Later: ten more call-backs are not enough within two weeks of the last prompt.
        callBacks(10);
        assertFalse(promptShown(user));
        // Moves the last-shown time back fifteen days in milliseconds, past the two-week wait, so
        // only the call-back count decides the next start.
        KVStoreManager.getRatingStore().putLong("dialog_last_shown_time", System.currentTimeMillis() - 15 * 24 * 3600 * 1000L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(user.app, MainActivity.class)).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.rate_us).performClick();
        assertEquals("market://details?id=co.prisalor", shadowOf(main).getNextStartedActivity().getDataString());

        callBacks(10);
        // A last-shown time 1 ms after the epoch is far in the past, so only the earlier rating
        // can keep the prompt away.
        KVStoreManager.getRatingStore().putLong("dialog_last_shown_time", 1);
        assertFalse("rated once, never asked again", promptShown(user));
    }

    private static void callBacks(int count) {
        for (int i = 0; i < count; i++) {
            // Each firing stands for one received call-back; the payload is null.
            ServiceFactory.getAtroposService().callbackReceivedEvent.fire(null);
        }
    }

    private static boolean promptShown(SignedInApp user) {
        // Clears recorded dialogs so a dialog from an earlier start is not taken for one from this
        // start.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class, new Intent(user.app, MainActivity.class)).setup();
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }
}
