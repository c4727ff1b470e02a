/*
 * Runs onboarding end to end against a local backend started before each test. Screens are built
 * with Robolectric from the intents the previous screen starts, beginning at the launcher's splash
 * screen, and server-side facts such as the one-time codes sent are read back from the local
 * server. The helpers form a chain: openSignUpFromTheLauncher reaches the sign-up form, fillIn and
 * submit complete it and open verification, enterCode types and confirms a code, and
 * allowWhatItAsks grants any runtime permissions the verification screen requests so the flow can
 * continue. Every wait goes through waitFor, with lambdas that give null while the awaited state
 * has not arrived.
 */
package co.prisalor.app.ui.activities;

import static co.prisalor.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.OnboardingService;
import co.prisalor.app.SignedInApp;
import co.prisalor.app.WiccaApplication;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.dialogs.CountryPickerDialog;
import co.prisalor.app.utils.StreamClientUtils;
import co.prisalor.utils.PhoneNumber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.time.Duration;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;
import to.talk.doorProxy.DoorClient;

/**
 * Sign-up, verification and sign-out through the app's screens, started from the launcher, against
 * the local backend.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * Both fields are set afresh before each test, after the application has finished
     * initializing.
     */
    private WiccaApplication app;
    private OnboardingService onboarding;

    @Before
    public void startApp() {
        // The backend is started before the app is awaited, because the app's startup fetches
        // country configs from it.
        LocalServer.start();
        app = (WiccaApplication) RuntimeEnvironment.getApplication();
        // The permissions the flows need are granted up front. Receiving SMS is not among them and
        // is gained only when the verification screen asks for it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        // Waits for the app's own startup, so the services taken from ServiceFactory are ready.
        app.awaitInitialization();
        onboarding = ServiceFactory.getOnboardingService();
    }

    @Test
    public void aNewUserFromTheLauncherSignsUpAndOnlyTheRightCodeSignsIn() throws Exception {
        SignupEnterPhoneActivity signup = openSignUpFromTheLauncher();
        // An area code alone is too short to be a valid number, so the form refuses it with an
        // error dialog instead of moving on.
        fillIn(signup, "1", "415");
        assertEquals(app.getString(R.string.invalid_phonenumber_entered), waitFor(() -> errorShown(signup)));

        // newNumber gives a fresh ten-digit national number here, for example 4155701234.
        String number = newNumber("415570");
        NumberVerificationActivity verify = submit(signup, "1", number);
        // Submitting the form already creates the account on the server, with the number in
        // country-dash-national form, although it is not verified yet.
        assertEquals("+1-" + number, onboarding.findAccount(new PhoneNumber("1", number)).get(10, TimeUnit.SECONDS).getPrimaryNumber());
        // The code the local server issued for that number; waitFor polls until one exists.
        String otp = waitFor(() -> LocalServer.otp("+1-" + number));

        // Choosing 000001 when the real code is 000000, and 000000 otherwise, always gives a wrong
        // six-digit code.
        enterCode(verify, otp.equals("000000") ? "000001" : "000000");
        assertEquals(app.getString(R.string.wrong_verification_code_entered), waitFor(() -> errorShown(verify)));
        // A refused code completes nothing: the onboarding service still has no user name.
        assertFalse(onboarding.hasUserName());

        // Once the countdown has run out a new code can be asked for, and not again until the next one has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(verify.resendCodeButton.isEnabled());
        verify.resendCodeButton.performClick();
        assertFalse(verify.resendCodeButton.isEnabled());
        // Polls until the server's code for the number changes; the lambda returns null, and
        // waiting goes on, while the code still equals the first one.
        String resent = waitFor(() -> otp.equals(LocalServer.otp("+1-" + number)) ? null : LocalServer.otp("+1-" + number));

        enterCode(verify, resent);
        // The right code moves on to the tour, and the user then has a name, a profile token and a
        // live stream connection.
        Intent tour = waitFor(() -> shadowOf(verify).getNextStartedActivity());
        assertEquals(TourActivity.class.getName(), tour.getComponent().getClassName());
        assertTrue(onboarding.hasUserName());
        assertNotNull(ServiceFactory.getZeusService().getProfile().getToken());
        waitFor(() -> StreamClientUtils.getInstance().isUserOnStream() ? true : null);
        // Signed in, the app's Android account is there.
        assertEquals(1, AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type)).length);
    }

    @Test
    public void aMissedCallToTheNumberTheServerGaveVerifiesAnIndianNumber() {
        // The country configs the app fetched at start enable missed-call verification in India.
        waitFor(() -> ServiceFactory.getConfigService().isMissedCallVerificationEnabled("IN") ? true : null);
        // With missed-call verification on, the page the verification flipper shows offers a call
        // button instead of a code field.
        NumberVerificationActivity verify = signUp("91", newNumber("981234"));
        assertNotNull(verify.viewFlipper.getCurrentView().findViewById(R.id.make_call_btn));

        verify.findViewById(R.id.make_call_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        allowWhatItAsks(verify);
        Intent call = waitFor(() -> shadowOf(verify).getNextStartedActivity());
        // The app places the call itself, to an Indian number.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertTrue(call.getData().getSchemeSpecificPart().startsWith("+91"));

        ShadowTelephonyManager phone = shadowOf((TelephonyManager) verify.getSystemService(Context.TELEPHONY_SERVICE));
        // The shadowed phone reports the call going off-hook to that number and then going idle,
        // after which verification completes with no code typed.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, call.getData().getSchemeSpecificPart());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        Intent tour = waitFor(() -> shadowOf(verify).getNextStartedActivity());
        // After verifying, Indian users get their own tour.
        assertEquals(TourActivityIndia.class.getName(), tour.getComponent().getClassName());
        assertTrue(onboarding.hasUserName());
    }

    @Test
    public void aFifthWrongCodeIsRefusedAsAbuseAndLeavingVerificationReturnsToSignUp() {
        String number = newNumber("415577");
        NumberVerificationActivity verify = signUp("1", number);
        // A code that is certain to be wrong, chosen once the server has issued the real one.
        String wrong = waitFor(() -> LocalServer.otp("+1-" + number)).equals("000000") ? "000001" : "000000";
        // Each of the first four wrong codes ends in an error. The loop waits until the screen
        // holds one fragment per wrong code so far, so every try is answered before the next.
        for (int tries = 1; tries < 5; tries++) {
            // The lambda needs its own copy because the loop variable changes and so is not
            // effectively final.
            int errors = tries;
            enterCode(verify, wrong);
            waitFor(() -> verify.getSupportFragmentManager().getFragments().size() == errors ? true : null);
        }
        // The fifth wrong code is refused differently, with an oops dialog that points to support
        // instead of the usual error.
        enterCode(verify, wrong);
        // Polls until the latest dialog carries that title; any other latest dialog yields null,
        // and waiting goes on.
        Dialog support = waitFor(() -> {
            TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
            return title != null && title.getText().toString().equals(app.getString(R.string.oops)) ? ShadowDialog.getLatestDialog() : null;
        });
        assertEquals(app.getString(R.string.something_wrong_contact_support),
                ((TextView) support.findViewById(android.R.id.message)).getText().toString());

        ((AlertDialog) support).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The started intent wraps the mail intent under EXTRA_INTENT, as a chooser does.
        Intent mail = waitFor(() -> shadowOf(verify).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("registrations@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Leaving verification drops the unverified profile: the app starts on sign-up again.
        verify.onBackPressed();
        // The helper asserts on the way that the launcher again routes to the sign-up screen.
        openSignUpFromTheLauncher();
    }

    @Test
    public void anSmsWithTheCodeFillsItInAndSignsIn() {
        String number = newNumber("415571");
        NumberVerificationActivity verify = signUp("1", number);
        String otp = waitFor(() -> LocalServer.otp("+1-" + number));
        // A first try with a mistyped code asks for what verification needs, reading SMS among it.
        String wrong = otp.equals("000000") ? "000001" : "000000";
        // Besides failing, this first try makes the screen request its permissions, and enterCode
        // grants them, RECEIVE_SMS among them.
        enterCode(verify, wrong);
        waitFor(() -> errorShown(verify));

        // The system hands an SMS only to an app allowed to receive SMS.
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.RECEIVE_SMS));
        // Only a message that names the app is read.
        app.sendBroadcast(sms("Your code is " + otp));
        // Idling lets the receiver handle the first broadcast, so the unchanged field shows that
        // message was ignored.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(wrong, verify.verificationCodeTextView.getText().toString());
        // A message that names the app fills in the code, and verification then goes through
        // without the verify button being tapped.
        app.sendBroadcast(sms("Your Ringo code is " + otp));

        Intent tour = waitFor(() -> shadowOf(verify).getNextStartedActivity());
        assertEquals(TourActivity.class.getName(), tour.getComponent().getClassName());
        assertEquals(otp, verify.verificationCodeTextView.getText().toString());
        assertTrue(onboarding.hasUserName());
    }

    @Test
    public void aRefusedTokenSignsOutClearsTheStoresAndReturnsToSignUp() throws Exception {
        new SignedInApp("1", "415572");
        // The home screen is running when the token is refused, so the redirect to sign-up shows
        // up as its next started activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        assertEquals(1, AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type)).length);

        // A restarted backend knows no token: when the door connects again, the stream's login is refused.
        LocalServer.stop();
        LocalServer.start();
        DoorClient.getInstance().resume();
        Intent startup = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(SignupEnterPhoneActivity.class.getName(), startup.getComponent().getClassName());
        // Signing out removes the user name and the app's Android account before the sign-up
        // screen even runs.
        assertFalse(onboarding.hasUserName());
        assertEquals(0, AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type)).length);

        // The sign-up screen clears the app's data behind its progress dialog.
        Robolectric.buildActivity(SignupEnterPhoneActivity.class, startup).setup();
        Dialog clearing = ShadowDialog.getLatestDialog();
        // Waits until the progress dialog is dismissed, which marks the end of the clearing.
        waitFor(() -> clearing.isShowing() ? null : true);
        // After clearing, the forced-logout mark is reset and both the account-manager store and
        // the verification store are empty.
        assertFalse(onboarding.isForcedLogOut());
        assertTrue(KVStoreManager.getAccountManagerStore().getAll().isEmpty());
        assertTrue(KVStoreManager.getVerificationStore().getAll().isEmpty());
    }

    @Test
    public void aNumberOfAnotherAccountIsShownItsAccountAndANewNumberIsAddedOnlyWithItsCode() throws Exception {
        SignedInApp user = new SignedInApp("1", "415573");
        PhoneNumber others = new PhoneNumber("1", newNumber("415574"));
        // A second profile on the server owns this number, so typing it on the add-number screen
        // finds that account.
        ServiceFactory.getZeusService().getZeusProteusClient().createProfile(others, "Bob", "Byron", "bob@example.com").get(10, TimeUnit.SECONDS);
        AddNumberActivity add = Robolectric.buildActivity(AddNumberActivity.class, new Intent(app, AddNumberActivity.class)).setup().get();

        Intent found = typeNumber(add, others.getNationalNumber());
        // Built from the intent the add-number screen started, as the system would build it.
        AccountFoundActivity account = Robolectric.buildActivity(AccountFoundActivity.class, found).setup().get();
        assertEquals(others.getFormattedNumber(), account.userEnteredNumberTextView.getText().toString());
        // Going on with that number verifies it.
        account.findViewById(R.id.used_before_yes_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The found-account screen finishes with a result. Robolectric does not deliver results
        // between activities, so the result is passed back to the add-number screen by hand.
        waitFor(() -> account.isFinishing() ? true : null);
        shadowOf(add).receiveResult(found, shadowOf(account).getResultCode(), null);
        Intent verifyOthers = waitFor(() -> shadowOf(add).getNextStartedActivity());
        // The add-number screen then starts verification for the other account's number, in
        // formatted form.
        assertEquals(others.getFormattedNumber(), verifyOthers.getStringExtra(NumberVerificationActivity.NUMBER_TO_BE_VERIFIED));

        PhoneNumber added = new PhoneNumber("1", newNumber("415575"));
        Intent next = typeNumber(add, added.getNationalNumber());
        // The default of true makes a missing extra fail as well; adding a number must be marked
        // as not being a sign-up.
        assertFalse(next.getBooleanExtra(NumberVerificationActivity.IS_SIGN_UP_VERIFICATION, true));
        NumberVerificationActivity verify = Robolectric.buildActivity(NumberVerificationActivity.class, next).setup().get();
        String otp = waitFor(() -> LocalServer.otp(added.toString()));
        enterCode(verify, otp.equals("000000") ? "000001" : "000000");
        assertEquals(app.getString(R.string.wrong_verification_code_entered), waitFor(() -> errorShown(verify)));
        enterCode(verify, otp);
        waitFor(() -> verify.isFinishing() ? true : null);
        // Verifying an added number ends with the screen finishing with RESULT_OK rather than
        // opening a tour.
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        // The new number now belongs to the signed-in user's account, whose primary number is the
        // user's own.
        assertEquals(user.number.toString(), onboarding.findAccount(added).get(10, TimeUnit.SECONDS).getPrimaryNumber());

        // The dialog showing now is kept, so the wait below can tell when a new one appears.
        Dialog before = ShadowDialog.getLatestDialog();
        // Delivers the verification result to the add-number screen by hand; the screen answers
        // with the number-added dialog.
        shadowOf(add).receiveResult(next, Activity.RESULT_OK, null);
        Dialog done = waitFor(() -> ShadowDialog.getLatestDialog() == before ? null : ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.number_added_dialog_heading), ((TextView) done.findViewById(R.id.alertTitle)).getText().toString());
    }

    /** Types the number on the add-number screen, taps next and returns the screen it opens. */
    private static Intent typeNumber(AddNumberActivity add, String nationalNumber) {
        // Picks the +1 entry by its position in the configured country-code list.
        add.countryCodeSpinner.setSelection(ServiceFactory.getConfigService().getCountryCodes().indexOf("+1"));
        add.phoneNumberEditText.setText(nationalNumber);
        add.nextButton.performClick();
        // Returns null while nothing has been started, so waitFor keeps polling until the next
        // screen is launched.
        return waitFor(() -> shadowOf(add).getNextStartedActivity());
    }

    /** Opens the app from the launcher as a new user: it routes to the sign-up screen. */
    private SignupEnterPhoneActivity openSignUpFromTheLauncher() {
        // A launcher intent for the splash screen, like the one a tap on the app icon sends.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The splash screen forwards to the home screen, which, for a user without an account, at
        // once starts sign-up.
        Intent home = waitFor(() -> shadowOf(splash).getNextStartedActivity());
        Activity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        Intent startup = shadowOf(main).getNextStartedActivity();
        assertEquals(SignupEnterPhoneActivity.class.getName(), startup.getComponent().getClassName());
        return Robolectric.buildActivity(SignupEnterPhoneActivity.class, startup).setup().get();
    }

    private NumberVerificationActivity signUp(String countryCode, String nationalNumber) {
        return submit(openSignUpFromTheLauncher(), countryCode, nationalNumber);
    }

    /** Fills in the sign-up screen, taps next and opens the verification screen that leads to. */
    private static NumberVerificationActivity submit(SignupEnterPhoneActivity signup, String countryCode, String nationalNumber) {
        fillIn(signup, countryCode, nationalNumber);
        // Reaching verification needs the server to accept the number, so the next screen is
        // polled for.
        Intent next = waitFor(() -> shadowOf(signup).getNextStartedActivity());
        assertEquals(NumberVerificationActivity.class.getName(), next.getComponent().getClassName());
        // Here the default of false makes a missing extra fail; verification opened from sign-up
        // must be marked as such.
        assertTrue(next.getBooleanExtra(NumberVerificationActivity.IS_SIGN_UP_VERIFICATION, false));
        return Robolectric.buildActivity(NumberVerificationActivity.class, next).setup().get();
    }

    private static void fillIn(SignupEnterPhoneActivity signup, String countryCode, String nationalNumber) {
        // The country is picked from the list that touching the code opens.
        signup.countryCodeSpinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Idling commits the picker dialog fragment, so it can be found by its class-name tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment picker = signup.getSupportFragmentManager().findFragmentByTag(CountryPickerDialog.class.getName());
        shadowOf((ListView) picker.getView().findViewById(R.id.list_view))
                .performItemClick(ServiceFactory.getConfigService().getCountryCodes().indexOf("+" + countryCode));
        assertEquals("+" + countryCode, signup.countryCodeSpinner.getSelectedItem());
        signup.userFirstNameView.setText("Ada");
        signup.userLastNameView.setText("Lovelace");
        signup.emailTextView.setText("ada@example.com");
        signup.phoneNumberTextView.setText(nationalNumber);
        signup.nextButton.performClick();
    }

    /** The message of the error dialog the screen shows, or null. */
    private String errorShown(BaseActivity screen) {
        // The error dialog fragment is tagged with the error string.
        DialogFragment error = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(app.getString(R.string.error));
        // Gives null while no error fragment exists or its dialog has not been created yet, so
        // callers can poll with waitFor.
        return error == null || error.getDialog() == null ? null
                : ((TextView) error.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Types the code, taps verify, agrees to the device-id dialog and allows what the screen asks for. */
    private static void enterCode(NumberVerificationActivity verify, String code) {
        verify.verificationCodeTextView.setText(code);
        // The verify button stays disabled until the field holds an acceptable code, so the click
        // waits for it.
        waitFor(() -> verify.verifyButton.isEnabled() ? true : null);
        verify.verifyButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        allowWhatItAsks(verify);
    }

    /** The user allows the permissions the screen asks for, if it asks. */
    private static void allowWhatItAsks(NumberVerificationActivity verify) {
        // Idling lets a permission request posted by the screen be started before anything looks
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
        // Peeking leaves any other started intent in the queue for the caller's own wait.
        Intent next = shadowOf(verify).peekNextStartedActivity();
        if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            // Robolectric records an activity started for a result both in the started list and in
            // the for-result list. Both entries are taken, so later reads see only what follows.
            shadowOf(verify).getNextStartedActivity();
            ShadowActivity.IntentForResult asked = shadowOf(verify).getNextStartedActivityForResult();
            // Grants exactly the permissions asked for and reports them all granted. The
            // zero-filled array holds PERMISSION_GRANTED, which is 0, for each one.
            String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            shadowOf(verify.getApplication()).grantPermissions(names);
            verify.onRequestPermissionsResult(asked.requestCode, names, new int[names.length]);
        }
    }

    private static String newNumber(String prefix) {
        // The suffix runs from 1000 to 9998 and so always has four digits; prefix 415570, for
        // example, gives 4155701000 at the lowest.
        return prefix + (1000 + new Random().nextInt(8999));
    }

    /** An incoming SMS from +15550000: one GSM SMS-DELIVER PDU carrying the text in the 7-bit alphabet. */
    private static Intent sms(String text) {
        byte[] head = {0x00, 0x04, 0x08, (byte) 0x91, 0x51, 0x55, 0x00, 0x00, 0x00, 0x00,
                0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00, (byte) text.length()};
        // The text follows the header, packed at 7 bits per character and rounded up to whole
        // bytes. Five characters need 35 bits, so (35 + 7) / 8 = 5 bytes.
        byte[] pdu = new byte[head.length + (text.length() * 7 + 7) / 8];
        System.arraycopy(head, 0, pdu, 0, head.length);
        for (int i = 0; i < text.length(); i++) {
            // Character i starts at bit 7i of the packed body. Its low bits go into the byte
            // holding that bit, shifted by the bit's offset within it, and the compound assignment
            // drops whatever overflows the byte.
            int bit = i * 7;
            int at = head.length + bit / 8;
            pdu[at] |= text.charAt(i) << (bit % 8);
            // A character fits in its byte only when its offset is 0 or 1. With an offset of 2 to
            // 7, its high bits spill into the next byte. Character 1, for example, starts at
            // offset 7, keeps one bit there and puts the other six, shifted right by 1, in the
            // next byte.
            if (bit % 8 > 1) {
                pdu[at + 1] |= text.charAt(i) >> (8 - bit % 8);
            }
        }
        // The received-SMS broadcast carries its PDUs as an array under the pdus extra.
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu});
    }
}
