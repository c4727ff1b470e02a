/*
 * Walks the call-routing screens for a signed-in caller with country code 1 who calls numbers in
 * London and Bangalore. Each test builds the chooser from an intent that carries a Call of unsaved
 * contacts and a source, waits for the chooser's card dialog fragment, taps a section and follows
 * the started intents into the next screens. The app call goes through a charges dialog to a
 * dialled local number, the call-back leads to a low-balance error or a placed request, and the
 * conference leads to its request dialog. Balances and an incoming ring come from the local
 * server, and dialog contents are checked by joining all their texts.
 */
package co.prisalor.app.ui.activities.calls;

import static co.prisalor.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.SignedInApp;
import co.prisalor.app.activecall.ContactItem;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.activities.PaymentActivity;
import co.prisalor.app.ui.models.Call;
import co.prisalor.contacts.store.models.UnsavedContact;
import co.prisalor.utils.PhoneNumber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import localserver.LocalServer;

/** The calls the chooser routes: app call, call-back and conference, opened as the dialer and recents open them. */
@RunWith(RobolectricTestRunner.class)
public class CallInitiatorActivityTest {
    private static final PhoneNumber LONDON = new PhoneNumber("44", "2079460123");
    private static final PhoneNumber BANGALORE = new PhoneNumber("91", "8069000123");

    @Test
    public void theChooserShowsThePricesAndRoutesTheAppCall() throws Exception {
        new SignedInApp("1", "415571");
        Activity chooser = Robolectric.buildActivity(CallInitiatorActivity.class, dialled(LONDON)).setup().get();
        View card = card(chooser);
        TextView cost = card.findViewById(R.id.ringo_call_cost);
        // The price fills in after the chooser opens, so the cost view is polled until it has
        // text.
        waitFor(() -> cost.getText().length() > 0 ? true : null);
        assertEquals("+44-2079460123", ((TextView) card.findViewById(R.id.contact_number)).getText().toString());

        card.findViewById(R.id.ringo_call_section).performClick();
        Intent next = shadowOf(chooser).getNextStartedActivity();
        assertEquals(RingoCallInitiatorActivity.class.getName(), next.getComponent().getClassName());
        // A default of true makes a missing extra fail; the app call must be marked as not being a
        // call-back.
        assertFalse(next.getBooleanExtra("is_callback", true));
        assertEquals(LONDON, ((ContactItem) next.getParcelableExtra("contact_item")).getPhoneNumber());
        // The chooser closes once it has routed the call.
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void theAppCallDialsTheLocalAccessNumberOnceTheChargesAreUnderstood() throws Exception {
        new SignedInApp("1", "415572");
        Activity charges = Robolectric.buildActivity(RingoCallInitiatorActivity.class,
                choose(dialled(LONDON), R.id.ringo_call_section)).setup().get();
        // The app-call screen first shows a charges dialog and dials only after that dialog is
        // accepted.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog).contains("Call charges"));
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent callOut = shadowOf(charges).getNextStartedActivity();
        assertEquals(CallOutInitiatorActivity.class.getName(), callOut.getComponent().getClassName());

        // The next screen resolves a number to dial, starts the call itself and finishes with
        // RESULT_OK.
        Activity mapping = Robolectric.buildActivity(CallOutInitiatorActivity.class, callOut).setup().get();
        Intent dial = waitFor(() -> shadowOf(mapping).getNextStartedActivity());
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // A local number of the caller's country stands for the London number.
        assertTrue(dial.getData().toString(), dial.getData().getSchemeSpecificPart().startsWith("+1202555011"));
        assertEquals(Activity.RESULT_OK, shadowOf(mapping).getResultCode());
    }

    @Test
    public void aCallBackWithNoBalanceShowsTheLowBalanceErrorThatLeadsToBuyingCredit() throws Exception {
        new SignedInApp("1", "415573");
        // This user has no balance set on the local server, so the call-back is refused.
        Activity callBack = callBackScreen(LONDON);
        Dialog error = waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && texts(latest).contains("Insufficient balance") ? latest : null;
        });
        error.findViewById(R.id.buy_credits).performClick();
        assertEquals(PaymentActivity.class.getName(), shadowOf(callBack).getNextStartedActivity().getComponent().getClassName());
        // Buying credit opens payment, and after idling the call-back screen has finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(callBack.isFinishing());
    }

    @Test
    public void aPlacedCallBackWaitsForTheRingFromAPoolNumberAndThenCloses() throws Exception {
        SignedInApp user = new SignedInApp("1", "415574");
        // A balance of 5 lets the call-back go through.
        LocalServer.setBalance(user.profile.getGuid(), 5);
        // The pool numbers are loaded first, so the ring below can be matched against one of them.
        waitFor(() -> ServiceFactory.getConManService().getPoolNumbers().isEmpty() ? null : true);
        Activity callBack = callBackScreen(LONDON);
        // The placed-call dialog is recognised by its call-back text view.
        Dialog placed = waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && latest.findViewById(R.id.call_back_text) != null ? latest : null;
        });
        assertTrue(texts(placed).contains("We will call you back within 1 minute. Answer it to be connected."));
        assertTrue(texts(placed).contains("+44-2079460123"));

        // The server rings the user from a pool number written with dashes, which are stripped
        // before the phone reports the ring.
        ring(LocalServer.ringIncomingCall(user.profile.getGuid()).replace("-", ""));
        // The ring from the pool number closes the screen and dismisses its dialog.
        waitFor(() -> callBack.isFinishing() ? true : null);
        assertFalse(placed.isShowing());
    }

    @Test
    public void aConferenceFromRecentsIsRequestedForAllItsNumbers() throws Exception {
        SignedInApp user = new SignedInApp("1", "415575");
        LocalServer.setBalance(user.profile.getGuid(), 5);
        // An intent as recents sends it, holding two numbers in one Call, so the chooser offers a
        // conference.
        Intent recents = new Intent(RuntimeEnvironment.getApplication(), CallInitiatorActivity.class);
        recents.putExtra("call_item", new Call.CallBuilder().addContact(new UnsavedContact(LONDON))
                .addContact(new UnsavedContact(BANGALORE)).build());
        recents.putExtra("source", "recents");
        Intent conference = choose(recents, R.id.conf_call_section);
        assertEquals(ConfCallInitiatorActivity.class.getName(), conference.getComponent().getClassName());

        Robolectric.buildActivity(ConfCallInitiatorActivity.class, conference).setup();
        Dialog requested = waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && texts(latest).contains("Conference call requested") ? latest : null;
        });
        assertTrue(texts(requested).contains("We will call you at " + user.number.getFormattedNumber()
                + " first, then add everyone to the conference."));
    }

    /** What the dialer sends for a dialled number that no contact holds. */
    private static Intent dialled(PhoneNumber number) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallInitiatorActivity.class);
        intent.putExtra("call_item", new Call.CallBuilder().addContact(new UnsavedContact(number)).build());
        intent.putExtra("source", "dialer");
        return intent;
    }

    /** The chooser's card, once the country's call flows are in. */
    private static View card(Activity chooser) {
        // waitFor returns the fragment once it is added under the chooser's tag; the fragment's
        // view is the card.
        return waitFor(() -> (DialogFragment) ((CallInitiatorActivity) chooser).getSupportFragmentManager()
                .findFragmentByTag("CallInitiatorActivity")).getView();
    }

    /** Opens the chooser with the intent, taps the option and returns the screen it opens. */
    private static Intent choose(Intent intent, int option) {
        // Waits for the call flows of the US, the caller's country in every test here, so the
        // chooser has its options.
        waitFor(() -> ServiceFactory.getConfigService().hasCallFlows("US") ? true : null);
        Activity chooser = Robolectric.buildActivity(CallInitiatorActivity.class, intent).setup().get();
        card(chooser).findViewById(option).performClick();
        return shadowOf(chooser).getNextStartedActivity();
    }

    /** The call-back screen, as the chooser's call-back option opens it through RingoCallInitiatorActivity. */
    private static Activity callBackScreen(PhoneNumber number) {
        // The call-back option goes through RingoCallInitiatorActivity, which starts the call-back
        // screen straight away, with no charges dialog.
        Activity ringo = Robolectric.buildActivity(RingoCallInitiatorActivity.class,
                choose(dialled(number), R.id.call_back_section)).setup().get();
        Intent callBack = shadowOf(ringo).getNextStartedActivity();
        assertEquals(CallBackInitiatorActivity.class.getName(), callBack.getComponent().getClassName());
        return Robolectric.buildActivity(CallBackInitiatorActivity.class, callBack).setup().get();
    }

    /**
     * Gathers all texts in the dialog's views, one per line, so a check can look for any piece of
     * its content with contains.
     */
    private static String texts(Dialog dialog) {
        StringBuilder texts = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // Walks the views depth-first. A TextView, buttons included, adds its text; a ViewGroup
        // recurses into each child; any other view adds nothing.
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The phone rings from the number, then falls idle. */
    private static void ring(String number) {
        Context app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // Going from ringing straight to idle, never off-hook, is an unanswered call from that
        // number.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
    }
}
