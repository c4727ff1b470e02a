/*
 * Sends the phone's outgoing-call broadcast for a London number and checks how the app's receiver
 * handles it. dial() sends the broadcast as an ordered broadcast whose result data starts as the
 * number. A final receiver reads the result data after every other receiver has run, so the
 * helper's null means the number was cleared. Each test first waits for the US call flows from the
 * config service, then builds the intercept screen from the intent started on the application.
 */
package co.prisalor.app.ui.activities;

import static co.prisalor.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.SignedInApp;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.activities.calls.RingoCallInitiatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A call dialled in the phone's own dialer is held and the app's ways to call are offered. */
@RunWith(RobolectricTestRunner.class)
public class CallInterceptActivityTest {
    private static final String LONDON = "+442079460123";

    @Test
    public void aDialledCallAbroadIsHeldAndOfferedAsAnAppCall() throws Exception {
        new SignedInApp("1", "415591");
        waitFor(() -> ServiceFactory.getConfigService().hasCallFlows("US") ? true : null);
        // Null means the phone is left with no number to call; the app starts its intercept screen
        // instead.
        assertNull(dial(LONDON));
        Intent intercept = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallInterceptActivity.class.getName(), intercept.getComponent().getClassName());

        Activity popup = Robolectric.buildActivity(CallInterceptActivity.class, intercept).setup().get();
        TextView cost = popup.findViewById(R.id.ringo_call_cost);
        // The cost is filled in after the screen opens, so the test waits for text before choosing
        // the app call.
        waitFor(() -> cost.getText().length() > 0 ? true : null);
        popup.findViewById(R.id.ringo_call_section).performClick();
        Intent appCall = shadowOf(popup).getNextStartedActivity();
        assertEquals(RingoCallInitiatorActivity.class.getName(), appCall.getComponent().getClassName());
        // The default false is returned when the extra is absent, so only a true value set by the
        // popup passes.
        assertTrue(appCall.getBooleanExtra("bypass_first_call_popup", false));
    }

    @Test
    public void aSkippedInterceptDialsTheNumberAsItWasAndLetsThatCallThrough() throws Exception {
        new SignedInApp("1", "415592");
        waitFor(() -> ServiceFactory.getConfigService().hasCallFlows("US") ? true : null);
        dial(LONDON);
        Activity popup = Robolectric.buildActivity(CallInterceptActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        popup.findViewById(R.id.skip_button).performClick();
        Intent call = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Skipping dials the number unchanged, with ACTION_CALL.
        assertEquals("tel:" + LONDON, call.getData().toString());

        // The same number dialled right after a skip passes through unchanged and starts no
        // intercept, so the popup's own call is not caught a second time.
        assertEquals(LONDON, dial(LONDON));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The phone's outgoing-call broadcast; returns the number the phone goes on to call, or null. */
    private static String dial(String number) {
        Context app = RuntimeEnvironment.getApplication();
        // One-element array, so the anonymous receiver can hand its result back to this method.
        String[] result = new String[1];
        Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        // Arguments after the final receiver: no scheduler, RESULT_OK as the initial code, and the
        // number as the initial result data that other receivers may change or clear.
        app.sendOrderedBroadcast(outgoing, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        // Idling delivers the broadcast, and the final receiver runs after all the others.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }
}
