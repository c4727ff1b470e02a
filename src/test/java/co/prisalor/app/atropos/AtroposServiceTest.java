/*
 * Exercises call placement through the Atropos service against the local server. Each test signs
 * in a fresh user, credits a balance where a call should go through, and asks for a call to one or
 * more numbers either through Atropos or through Proteus, reading the expiry from the returned
 * call details. The first test also drives the emulated phone state through ring: a ring from an
 * unrelated number leaves callbackReceivedEvent untouched, while one from the number the server
 * rings with raises it. It then polls checkFirstCall until the server counts a call.
 */
package co.prisalor.app.atropos;

import static co.prisalor.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import co.prisalor.app.SignedInApp;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.atropos.AtroposClient;
import co.prisalor.atropos.exceptions.InsufficientBalanceException;
import co.prisalor.utils.PhoneNumber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class AtroposServiceTest {
    /**
     * One London destination shared by the tests; singletonList gives an unmodifiable list of
     * exactly one number.
     */
    private static final List<PhoneNumber> LONDON = Collections.singletonList(new PhoneNumber("44", "2079460123"));

    @Test
    public void aCallBackIsAcceptedWithItsExpiryAndItsRingFromAPoolNumberIsReported() throws Exception {
        SignedInApp user = new SignedInApp("1", "415561");
        // Credits the user before calling; with no balance set, the request fails with
        // InsufficientBalanceException, as the second test shows.
        LocalServer.setBalance(user.profile.getGuid(), 5);
        AtroposService atropos = ServiceFactory.getAtroposService();
        AtroposClient.CallDetailsResponse call = atropos.initiateCallThroughAtropos(LONDON).get(15, TimeUnit.SECONDS);
        // One destination gives an expiry of 60, while the two-number conference in the last test
        // gives 75.
        assertEquals(60, call.expiryTime);
        // Waits until ConMan holds pool numbers before any ring; the supplier yields null while
        // the list is empty.
        waitFor(() -> ServiceFactory.getConManService().getPoolNumbers().isEmpty() ? null : true);
        AtomicInteger callBacks = new AtomicInteger();
        atropos.callbackReceivedEvent.addHandler(v -> callBacks.incrementAndGet());

        // A ring from a number outside the pool must not count as a call back, so the counter
        // stays at zero.
        ring("+14155550000");
        assertEquals(0, callBacks.get());
        // The local server rings the user and returns the calling number; its dashes are stripped
        // before it is set as the incoming number, and the handler then runs exactly once.
        ring(LocalServer.ringIncomingCall(user.profile.getGuid()).replace("-", ""));
        assertEquals(1, callBacks.get());
        // Reported to the server, which now counts a call made.
        waitFor(() -> {
            try {
                // Each attempt blocks up to ten seconds; a false answer maps to null so polling
                // continues, and checked exceptions are rethrown unchecked because the supplier
                // cannot throw them.
                return atropos.checkFirstCall().get(10, TimeUnit.SECONDS) ? true : null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void aCallWithNoBalanceIsRefusedForLowBalanceOverTheDoorAndOverHttp() throws Exception {
        // No balance is set for this user, so both routes must refuse, each with an
        // InsufficientBalanceException as the future's cause.
        new SignedInApp("1", "415562");
        AtroposService atropos = ServiceFactory.getAtroposService();
        try {
            atropos.initiateCallThroughAtropos(LONDON).get(15, TimeUnit.SECONDS);
            fail("a call without balance was placed");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof InsufficientBalanceException);
        }
        try {
            // The same refusal is expected from the Proteus route as from the Atropos route above.
            atropos.initiateCallThroughProteus(LONDON).get(15, TimeUnit.SECONDS);
            fail("a call without balance was placed");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof InsufficientBalanceException);
        }
    }

    @Test
    public void aConferenceOverHttpIsAcceptedWithAnExpiryForAllItsNumbers() throws Exception {
        SignedInApp user = new SignedInApp("1", "415563");
        LocalServer.setBalance(user.profile.getGuid(), 5);
        List<PhoneNumber> numbers = Arrays.asList(new PhoneNumber("44", "2079460123"), new PhoneNumber("91", "8069000123"));
        AtroposClient.CallDetailsResponse conference =
                ServiceFactory.getAtroposService().initiateCallThroughProteus(numbers).get(15, TimeUnit.SECONDS);
        // Two destinations, with calling codes 44 and 91, come back with a single expiry of 75.
        assertEquals(75, conference.expiryTime);
    }

    /** The phone rings from the number, then falls idle. */
    private static void ring(String number) {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // The call state goes to ringing with the caller's number and straight back to idle with
        // an empty number, so each call is a complete unanswered ring.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
    }
}
