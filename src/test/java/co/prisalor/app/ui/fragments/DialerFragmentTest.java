/*
 * Robolectric tests of the keypad page of the main screen. Each test signs a user in with a
 * country code and a national prefix, builds MainActivity, and idles the main looper so the page
 * is ready. Numbers are typed through press(), one key button at a time. The tests check the
 * country, price and credits shown, the call screen that the call button starts, and the dialogs
 * that refuse local numbers. They also check that the keypad is cleared after a placed call and
 * after a call back is received.
 */
package co.prisalor.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.SignedInApp;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.activities.MainActivity;
import co.prisalor.app.ui.activities.calls.CallInitiatorActivity;
import co.prisalor.app.ui.models.Call;
import co.prisalor.contacts.store.models.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class DialerFragmentTest {
    /**
     * Indexed by digit, so KEYS[d] is the button for digit d. For example, '7' - '0' gives 7.
     */
    private static final int[] KEYS = {R.id.phone_button_0, R.id.phone_button_1, R.id.phone_button_2, R.id.phone_button_3,
            R.id.phone_button_4, R.id.phone_button_5, R.id.phone_button_6, R.id.phone_button_7, R.id.phone_button_8,
            R.id.phone_button_9};

    private static void press(MainActivity main, String keys) {
        for (char key : keys.toCharArray()) {
            // press takes only digits and '+'. The plus sign has no key of its own and is typed by
            // a long press on 0.
            if (key == '+') {
                main.findViewById(R.id.phone_button_0).performLongClick();
            } else {
                main.findViewById(KEYS[key - '0']).performClick();
            }
            // Idling after each key lets that press's posted work finish before the next key is
            // pressed.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theCreditsTitleIsEmptyUntilAConversionRateIsKnown() throws Exception {
        new SignedInApp("1", "415579");
        // As right after sign-in, before the first rate has come.
        SignedInApp.waitFor(() -> Float.isNaN(ServiceFactory.getKuberService().getConversionRate()) ? null : true);
        KVStoreManager.getKuberStore().remove("conversion_rate");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a rate, the balance item's title is the empty string rather than a figure.
        assertEquals("", shadowOf(main).getOptionsMenu().findItem(R.id.action_bar_balance).getTitle().toString());
    }

    @Test
    public void aForeignNumberTypedOnTheKeypadShowsItsCountryAndIsCalledThroughTheCallChooser() throws Exception {
        SignedInApp user = new SignedInApp("1", "415571");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // A long press on 0 types the leading '+', followed by twelve digits.
        press(main, "+442079460123");
        assertEquals("+442079460123", ((EditText) main.findViewById(R.id.phone_number_edit_text)).getText().toString());
        TextView country = main.findViewById(R.id.country_name);
        assertEquals(View.VISIBLE, country.getVisibility());
        assertEquals("United Kingdom", country.getText().toString());
        // The country name and flag are both shown for the typed number.
        assertNotNull(((ImageView) main.findViewById(R.id.country_icon_dialer)).getDrawable());
        TextView price = main.findViewById(R.id.price_view);
        // The price arrives later, so the text is polled until it is non-empty and then compared.
        assertEquals("2.00 \u00a2/min", SignedInApp.waitFor(() -> price.getText().length() > 0 ? price.getText().toString() : null));
        // The action bar shows the credits, and follows the balance the server pushes.
        MenuItem credits = shadowOf(main).getOptionsMenu().findItem(R.id.action_bar_balance);
        assertEquals("Your credits: $0.00", credits.getTitle().toString());
        // The local server pushes the new balance for this user's guid, and the title is polled
        // until it reads $5.00.
        LocalServer.setBalance(user.profile.getGuid(), 5);
        SignedInApp.waitFor(() -> "Your credits: $5.00".equals(credits.getTitle().toString()) ? true : null);

        main.findViewById(R.id.callButton).performClick();
        // The call screen is started after asynchronous work, so getNextStartedActivity is polled
        // until it stops returning null.
        Intent call = SignedInApp.waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(CallInitiatorActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("dialer", call.getStringExtra("source"));
        Contact callee = ((Call) call.getSerializableExtra("call_item")).getContacts().get(0);
        assertEquals("+442079460123", callee.getSavedNumber().getFullNumber());
        // The call placed, the keypad is cleared for the next.
        shadowOf(main).receiveResult(call, Activity.RESULT_OK, null);
        assertEquals("", ((EditText) main.findViewById(R.id.phone_number_edit_text)).getText().toString());
    }

    @Test
    public void aCanadianUserIsRefusedANumberInTheirOwnProvinceButCallsOneInAnother() throws Exception {
        // The first number typed is in the user's own province and is refused. The second is in
        // another province and is called.
        new SignedInApp("1", "416572");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Two digits are too few to call, so the call button stays disabled.
        press(main, "12");
        assertFalse(main.findViewById(R.id.callButton).isEnabled());
        // A long press on backspace clears the whole field, so the next number starts from empty.
        main.findViewById(R.id.backspace).performLongClick();
        press(main, "4165550143");
        assertTrue(main.findViewById(R.id.callButton).isEnabled());
        main.findViewById(R.id.callButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals("We could not find a local access number in Canada.",
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
        refusal.dismiss();

        main.findViewById(R.id.backspace).performLongClick();
        press(main, "6045550143");
        main.findViewById(R.id.callButton).performClick();
        Intent call = SignedInApp.waitFor(() -> shadowOf(main).getNextStartedActivity());
        Contact callee = ((Call) call.getSerializableExtra("call_item")).getContacts().get(0);
        // The user's country code is put in front of the typed number: 6045550143 becomes
        // +16045550143.
        assertEquals("+16045550143", callee.getSavedNumber().getFullNumber());
    }

    @Test
    public void anIndianUserIsRefusedALocalNumberAndACallBackReceivedClearsTheKeypad() throws Exception {
        new SignedInApp("91", "980057");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        press(main, "9845012345");
        main.findViewById(R.id.callButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Local calls within India are not supported.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The refusal dialog is all that happens: no call screen is started.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Fires the call-back-received event directly, and after idling the keypad is empty even
        // though no call was started from it.
        ServiceFactory.getAtroposService().callbackReceivedEvent.fire(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((EditText) main.findViewById(R.id.phone_number_edit_text)).getText().toString());
    }
}
