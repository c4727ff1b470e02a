/*
 * Walks the account screens from the main activity's account tab with a signed-in user and the
 * local server. Each test checks what the screens show and also what the profile service holds
 * afterwards. Screens are reached by clicking a view and building the activity the click started,
 * using open, home and accountTab from MoneyScreensTest and summary here. New numbers are random,
 * and they are verified through VerificationService with the code read back from the local server,
 * so the profile already holds them before the screens under test read it.
 */
package co.prisalor.app.ui;

import static co.prisalor.app.SignedInApp.waitFor;
import static co.prisalor.app.ui.MoneyScreensTest.accountTab;
import static co.prisalor.app.ui.MoneyScreensTest.home;
import static co.prisalor.app.ui.MoneyScreensTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.SignedInApp;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.services.VerificationService;
import co.prisalor.app.ui.activities.AccountSummaryActivity;
import co.prisalor.app.ui.activities.ChangeActiveNumberActivity;
import co.prisalor.app.ui.activities.ChangePrimaryNumberActivity;
import co.prisalor.app.ui.activities.EditProfileActivity;
import co.prisalor.app.ui.activities.MainActivity;
import co.prisalor.app.ui.activities.NumberVerificationActivity;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.zeus.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

/** The account summary, the profile editor and the screens that change the user's numbers. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Test
    public void theSummaryShowsTheProfileAndAnEditedNameIsSavedAtZeus() throws Exception {
        SignedInApp user = new SignedInApp("1", "415650");
        ActivityController<AccountSummaryActivity> summary = summary(accountTab(home(user)));
        assertEquals("Ada Lovelace", text(summary.get(), R.id.user_name));
        assertEquals("ada@example.com", text(summary.get(), R.id.user_email));
        // The primary number is compared in its formatted form, as the summary shows it.
        assertEquals(user.number.getFormattedNumber(), text(summary.get(), R.id.user_primary_number));

        EditProfileActivity edit = open(summary.get(), R.id.user_details_section, EditProfileActivity.class);
        ((TextView) edit.findViewById(R.id.user_first_name)).setText("Augusta");
        // The menu is rebuilt after the text changes, and Save sends what it read then.
        shadowOf(Looper.getMainLooper()).idle();
        // clickMenuItem returns false when the item is not in the menu, so this also checks that
        // Save is offered.
        assertTrue(shadowOf(edit).clickMenuItem(R.id.save_button));
        // Waits for the editor to close itself before the profile is read.
        waitFor(() -> edit.isFinishing() ? true : null);
        // The profile is the one Zeus answered the update with.
        assertEquals("Augusta", ServiceFactory.getZeusService().getProfile().getFirstName());
        // Pausing and resuming makes the summary read the profile again, which now has the new
        // first name before the unchanged last name.
        summary.pause().resume();
        assertEquals("Augusta Lovelace", text(summary.get(), R.id.user_name));
    }

    @Test
    public void aSecondNumberIsMadeActiveFromTheAccountTabThenRemovedFromTheSummary() throws Exception {
        SignedInApp user = new SignedInApp("1", "415650");
        // Adding and verifying the second number makes it the active one, so the tab shows it
        // rather than the sign-in number.
        PhoneNumber second = addNumber(user);
        MainActivity main = accountTab(home(user));
        assertEquals(second.getFormattedNumber(), text(main, R.id.balance_display_phone_number));

        ChangeActiveNumberActivity change = open(main, R.id.current_number_section, ChangeActiveNumberActivity.class);
        DialogFragment picker = (DialogFragment) change.getSupportFragmentManager().findFragmentByTag("ChangeActiveNumberActivity");
        ListView numbers = picker.getDialog().findViewById(R.id.phone_number_list);
        // The row clicked is the sign-in number's index in the profile's number list, which takes
        // the picker to list the numbers in that order.
        shadowOf(numbers).performItemClick(ServiceFactory.getZeusService().getProfile().getNumbers().indexOf(user.number));
        // The pick finishes the screen at once, so no wait is needed.
        assertTrue(change.isFinishing());
        assertEquals(user.number, ServiceFactory.getZeusService().getProfile().getActiveNumber());

        ActivityController<AccountSummaryActivity> summary = summary(main);
        ViewGroup rows = summary.get().findViewById(R.id.user_numbers);
        // The summary lists one row while the profile holds two numbers, and that row is the added
        // number; its options button leads to removal.
        assertEquals(1, rows.getChildCount());
        assertEquals(second.toString(), ((TextView) rows.getChildAt(0).findViewById(R.id.phone_number)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.options_imgview).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The row goes only once the removal completes, so the row count is polled.
        waitFor(() -> rows.getChildCount() == 0 ? true : null);
        assertEquals(1, ServiceFactory.getZeusService().getProfile().getNumberCount());
    }

    @Test
    public void aVerifiedNumberBecomesPrimaryInPlaceOfTheOldOne() throws Exception {
        SignedInApp user = new SignedInApp("1", "415650");
        ActivityController<AccountSummaryActivity> summary = summary(accountTab(home(user)));
        ChangePrimaryNumberActivity change = open(summary.get(), R.id.change_number_text, ChangePrimaryNumberActivity.class);
        PhoneNumber next = newNumber();
        ((TextView) change.findViewById(R.id.phone_number)).setText(next.getNationalNumber());
        change.findViewById(R.id.next_button).performClick();
        // The verification screen is started for a result, so it shows up among the for-result
        // starts, and it receives the number in formatted form.
        Intent verify = waitFor(() -> {
            ShadowActivity.IntentForResult started = shadowOf(change).getNextStartedActivityForResult();
            return started != null && started.intent.getComponent().getClassName().equals(NumberVerificationActivity.class.getName()) ? started.intent : null;
        });
        assertEquals(next.getFormattedNumber(), verify.getStringExtra("number_to_be_verified"));

        // What the verification screen does with the code the server sent, then its result.
        verify(user, next);
        // The result is fed straight back to the change screen, as if verification had succeeded
        // there.
        shadowOf(change).receiveResult(verify, Activity.RESULT_OK, null);
        AlertDialog done = waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertTrue(((TextView) done.findViewById(android.R.id.message)).getText().toString().contains(next.getFormattedNumber()));
        UserProfile profile = ServiceFactory.getZeusService().getProfile();
        // The new number replaces the old primary rather than joining it, so the count stays at 1.
        assertEquals(next, profile.getPrimaryNumber());
        assertEquals(1, profile.getNumberCount());
    }

    private static ActivityController<AccountSummaryActivity> summary(MainActivity main) {
        main.findViewById(R.id.your_account_section).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountSummaryActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the summary's views are filled before they are
        // read.
        return Robolectric.buildActivity(AccountSummaryActivity.class, intent).setup();
    }

    private static PhoneNumber newNumber() {
        // nextInt(8999) gives 0 to 8998, so the suffix runs from 1000 to 9998 and the national
        // number always has ten digits, from 4156501000 to 4156509998.
        return new PhoneNumber("1", "415650" + (1000 + new Random().nextInt(8999)));
    }

    /** A number the user adds, verified by the code the server sent, as the add-number screens do. */
    private static PhoneNumber addNumber(SignedInApp user) throws Exception {
        PhoneNumber number = newNumber();
        // The wait afterwards covers the profile update that makes the number active.
        verify(user, number);
        waitFor(() -> number.equals(ServiceFactory.getZeusService().getProfile().getActiveNumber()) ? true : null);
        return number;
    }

    private static void verify(SignedInApp user, PhoneNumber number) throws Exception {
        VerificationService verification = ServiceFactory.getVerificationService();
        // Each step returns a future that is waited on for at most 10 seconds, and get throws
        // TimeoutException after that; the session is opened before the code is checked.
        verification.initiateSession(user.profile.getGuid(), number).get(10, TimeUnit.SECONDS);
        // The code is the one the local server recorded for this number's string form.
        verification.verifyCode(number, LocalServer.otp(number.toString())).get(10, TimeUnit.SECONDS);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
