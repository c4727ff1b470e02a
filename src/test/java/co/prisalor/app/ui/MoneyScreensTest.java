/*
 * Drives the account tab and the billing screens with a signed-in user against the local server.
 * It checks both the values the screens show and the pages their web views load. Web pages are not
 * rendered, so page fetches each loaded URL over HTTP and the test searches the HTML. The static
 * helpers here are also used by the other screen tests in this package; open asserts which
 * activity a click started before building it.
 */
package co.prisalor.app.ui;

import static co.prisalor.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.SignedInApp;
import co.prisalor.app.ui.activities.AutoRechargeDetailsActivity;
import co.prisalor.app.ui.activities.AutoRechargeSelectionActivity;
import co.prisalor.app.ui.activities.BillingAndPaymentsActivity;
import co.prisalor.app.ui.activities.CallRatesActivity;
import co.prisalor.app.ui.activities.MainActivity;
import co.prisalor.app.ui.activities.TransactionActivity;
import co.prisalor.app.ui.activities.PaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import localserver.LocalServer;

/** The account tab's balance and the money screens it opens, over the local billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MoneyScreensTest {

    @Test
    public void accountTabShowsTheBalanceAndBuyOpensThePaymentPageForTheUser() throws Exception {
        // A user with country code 91 sees the balance in rupees next to the dollar figure.
        SignedInApp user = new SignedInApp("91", "98200");
        MainActivity main = accountTab(home(user));
        TextView balance = main.findViewById(R.id.balance);
        assertEquals("(USD 0.00)", ((TextView) main.findViewById(R.id.balance_in_dollars)).getText().toString());

        // The balance is changed on the server only, and the tab picks it up on its own; the rupee
        // figure of 207.50 is 83 times the 2.50 dollars.
        LocalServer.setBalance(user.profile.getGuid(), 2.5f);
        waitFor(() -> ((TextView) main.findViewById(R.id.balance_in_dollars)).getText().toString().equals("(USD 2.50)") ? true : null);
        assertEquals("₹207.50", balance.getText().toString());

        // The payment page gets the user's token in its URL, and the page served there shows the
        // new balance.
        String url = loadedUrl(open(main, R.id.buy_btn, PaymentActivity.class));
        assertTrue(url, url.contains("token=" + user.profile.getToken()));
        assertTrue(page(url).contains("Balance: $2.50"));
    }

    @Test
    public void billingTurnsAutoRechargeOnAndOpensTheTransactionsAndAutoRechargePages() throws Exception {
        SignedInApp user = new SignedInApp("1", "415650");
        BillingAndPaymentsActivity billing = open(accountTab(home(user)), R.id.billing_and_payments_section, BillingAndPaymentsActivity.class);
        TextView autoRecharge = billing.findViewById(R.id.auto_recharge_value);
        assertEquals("Off", autoRecharge.getText().toString());

        AutoRechargeDetailsActivity details = open(billing, R.id.auto_recharge_section, AutoRechargeDetailsActivity.class);
        // The switch click is answered with a dialog instead of turning auto top-up on directly.
        details.findViewById(R.id.auto_top_up_switch).performClick();
        // No card is saved, so the page offers to buy credit.
        AlertDialog noCredit = waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals(details.getString(R.string.auto_recharge_no_credit), ((TextView) noCredit.findViewById(android.R.id.message)).getText().toString());
        noCredit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PaymentActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        // The billing screen's value is polled until it reads $10.00 instead of Off.
        waitFor(() -> autoRecharge.getText().toString().equals("$10.00") ? true : null);

        AutoRechargeSelectionActivity selection = open(details, R.id.change_amount_btn, AutoRechargeSelectionActivity.class);
        String url = loadedUrl(selection);
        // The selection page is addressed by guid, whereas the payment page is addressed by token.
        assertTrue(url, url.contains("guid=" + user.profile.getGuid()));
        assertTrue(page(url).contains("Auto top-up is on"));
        // The transactions page is opened from the billing screen, whose views stay usable after
        // the later screens were built.
        assertTrue(page(loadedUrl(open(billing, R.id.transactions, TransactionActivity.class))).contains("No payments yet"));
    }

    @Test
    public void theDialerPricesAForeignNumberAndTheCallRatesPageListsTheUsersRates() throws Exception {
        SignedInApp user = new SignedInApp("1", "415650");
        MainActivity main = home(user);
        ((TextView) main.findViewById(R.id.phone_number_edit_text)).setText("+44 20 7946 0018");
        TextView price = main.findViewById(R.id.price_view);
        assertEquals("2.00 ¢/min", waitFor(() -> price.getText().length() > 0 ? price.getText().toString() : null));

        BillingAndPaymentsActivity billing = open(accountTab(main), R.id.billing_and_payments_section, BillingAndPaymentsActivity.class);
        // The 2.00 ¢/min shown in the dialer is the same rate as $0.0200/min on the rates page,
        // which is listed under the country code GB.
        assertTrue(page(loadedUrl(open(billing, R.id.call_rates_section, CallRatesActivity.class))).contains("<td>GB</td><td>$0.0200/min</td>"));
    }

    /** Clicks the view and sets up the screen that the click started. */
    static <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
        from.findViewById(viewId).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        // Asserting the class first gives a clear failure when a click starts a different screen.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static String loadedUrl(Activity screen) {
        // The shadow records the last URL handed to the web view, without loading it.
        return shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    static MainActivity home(SignedInApp user) {
        // An explicit intent to MainActivity, set up through resume.
        return Robolectric.buildActivity(MainActivity.class, new Intent(user.app, MainActivity.class)).setup().get();
    }

    static MainActivity accountTab(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The page the web view loads, as the local server serves it. */
    static String page(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Error responses are read from the error stream, because getInputStream throws for a
        // status of 400 or above, so a failing page's body is still returned.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            // A delimiter that matches only at the input start makes the whole stream one token;
            // an empty body makes next throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
