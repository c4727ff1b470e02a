/*
 * Covers the invite and offer screens against the local server, each test starting from a
 * signed-in user and a freshly set-up MainActivity. Invites go through the sharing-app picker of
 * InviteForFreeCreditActivity. Position 0 leads to the SMS invite list built from a seeded
 * phonebook, and the other positions lead to apps registered with the package manager for
 * plain-text sends. The offer wall and a pushed promotion are checked through the intents their
 * taps start. The dialog helper waits for the next alert, and the main looper is idled wherever a
 * click posts its work.
 */
package co.prisalor.app.ui;

import static co.prisalor.app.SignedInApp.waitFor;
import static co.prisalor.app.ui.MoneyScreensTest.accountTab;
import static co.prisalor.app.ui.MoneyScreensTest.home;
import static co.prisalor.app.ui.MoneyScreensTest.loadedUrl;
import static co.prisalor.app.ui.MoneyScreensTest.open;
import static co.prisalor.app.ui.MoneyScreensTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.SignedInApp;
import co.prisalor.app.ui.activities.InviteForFreeCreditActivity;
import co.prisalor.app.ui.activities.InvitesActivity;
import co.prisalor.app.ui.activities.MainActivity;
import co.prisalor.app.ui.activities.PromotionActivity;
import co.prisalor.app.ui.dialogs.SharingAppPickerDialog;
import co.prisalor.app.ui.fragments.ContactsListTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localserver.LocalServer;

/** Inviting friends, the offer wall and a promotion the server pushes. */
@RunWith(RobolectricTestRunner.class)
public class InviteScreensTest {

    /** A phone with a SIM for text messages: Robolectric's SMS manager has no subscription to ask (robolectric.properties). */
    @Implements(SmsManager.class)
    public static class ShadowSmsOnSim extends ShadowSmsManager {
        @Implementation
        protected int getSubscriptionId() {
            return 1;
        }
    }

    @Test
    public void smsInvitesGoToTheChosenContactAndTheirNumbersReachZeus() throws Exception {
        // The user comes with seeded device contacts, which the invite list is built from.
        SignedInApp user = ContactsListTest.signedInWithPhonebook("415574");
        // offersTab opens MainActivity through its deep link, so the invite button is on screen
        // without switching tabs.
        InviteForFreeCreditActivity picker = open(offersTab(user), R.id.invite_friends_button, InviteForFreeCreditActivity.class);
        // Position 0 of the picker is SMS, which leads to a contact list instead of another app.
        pick(picker, 0);
        // The SMS choice starts InvitesActivity, which is built here from that intent.
        InvitesActivity invites = Robolectric.buildActivity(InvitesActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        ListView contacts = invites.findViewById(R.id.contacts_list);
        // The London landline is left out.
        waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1 ? true : null);
        shadowOf(contacts).performItemClick(0);
        invites.findViewById(R.id.send_invites_button).performClick();
        // That is every contact, so the invites wait for a confirmation.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The server keeps the invitee in dashed form, while the text below goes to the same
        // number as a plus sign followed by digits only.
        assertEquals(Collections.singletonList("+1-6175550123"), waitFor(() -> LocalServer.invitees(user.profile.getGuid()).isEmpty() ? null : LocalServer.invitees(user.profile.getGuid())));
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+16175550123", sms.getDestinationAddress());
        // The parts of a multipart text are joined before the check, so the link may span a part
        // boundary.
        assertTrue(String.join("", sms.getParts()).endsWith("/invite?ref=" + user.profile.getGuid() + "&medium=sms"));
        // The dialog switches from asking to reporting by hiding its negative button; only after
        // that does its positive button lead home.
        waitFor(() -> dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() != android.view.View.VISIBLE ? true : null);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click posts the start of MainActivity, so the looper is run before the next started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(invites).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anInviteSharedThroughAnotherAppCarriesPontussMessage() throws Exception {
        SignedInApp user = new SignedInApp("1", "415650");
        // Two entries for plain-text sends are registered under one package, a contact picker and
        // a status screen, to check that the picker groups them.
        ResolveInfo whatsApp = new ResolveInfo();
        whatsApp.activityInfo = new ActivityInfo();
        whatsApp.activityInfo.packageName = "com.whatsapp";
        whatsApp.activityInfo.name = "com.whatsapp.ContactPicker";
        whatsApp.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        whatsApp.activityInfo.applicationInfo.packageName = "com.whatsapp";
        shadowOf(user.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), whatsApp);
        ResolveInfo whatsAppStatus = new ResolveInfo();
        // The ActivityInfo copy constructor keeps the package and application info, so only the
        // activity name differs.
        whatsAppStatus.activityInfo = new ActivityInfo(whatsApp.activityInfo);
        whatsAppStatus.activityInfo.name = "com.whatsapp.StatusShare";
        shadowOf(user.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), whatsAppStatus);

        InviteForFreeCreditActivity picker = open(offersTab(user), R.id.invite_friends_button, InviteForFreeCreditActivity.class);
        // The two figures in the body agree with a rate of one cent a minute: 0.50 dollars over 50
        // minutes.
        assertEquals("Invite friends and get $0.50 (50 min) for each friend who joins.",
                ((TextView) pickerDialog(picker).findViewById(R.id.invite_app_picker_body)).getText().toString());
        // An app with two share screens is listed once, between SMS and the clipboard.
        assertEquals(3, ((ListView) pickerDialog(picker).findViewById(R.id.list_view)).getCount());
        // Position 1 is the shared app, the middle of the three rows.
        pick(picker, 1);
        // The choice starts the app's send screen with the invite text, and the medium parameter
        // at the end of the link carries that app's name.
        Intent share = waitFor(() -> shadowOf(picker).getNextStartedActivity());
        assertEquals("com.whatsapp", share.getComponent().getPackageName());
        assertEquals("Sign up with my link and we both get $0.50 of calling credit: http://127.0.0.1:18080/invite?ref="
                + user.profile.getGuid() + "&medium=whatsapp", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theOfferWallListsPontussOffersAndATappedOneOpensItsPage() throws Exception {
        SignedInApp user = new SignedInApp("1", "415650");
        MainActivity main = accountTab(home(user));
        // The button starts a second MainActivity with its own intent, which is built here to
        // reach the offer list.
        main.findViewById(R.id.earn_free_credits_button).performClick();
        MainActivity offers = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = offers.findViewById(R.id.app_install_offers_list);
        // The list has header rows, so only the rows beyond the header count are offers, and
        // exactly one is expected.
        waitFor(() -> list.getCount() - list.getHeaderViewsCount() == 1 ? true : null);
        // getView(1) is the first offer because position 0 is the header.
        assertEquals("Puzzle game", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.offer_name)).getText().toString());

        // The header row above the offers opens nothing.
        shadowOf(list).performItemClick(0);
        assertNull(shadowOf(offers).getNextStartedActivity());
        // Tapping the offer asks for confirmation first; after the positive button and a looper
        // run, a view intent opens the offer's page.
        shadowOf(list).performItemClick(1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(offers).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("http://127.0.0.1:18080/faq", install.getDataString());
    }

    @Test
    public void aPushedPromotionIsOpenedFromItsNotificationSharedAndApplied() throws Exception {
        SignedInApp user = new SignedInApp("1", "415650");
        assertTrue(LocalServer.pushPromotion(user.profile.getGuid()));
        NotificationManager notifications = (NotificationManager) user.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait ends at the first notification posted, and that notification's content intent
        // opens the promotion screen.
        Notification notification = waitFor(() -> shadowOf(notifications).getAllNotifications().isEmpty() ? null : shadowOf(notifications).getAllNotifications().get(0));
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();

        // The page's button is a link the screen takes over.
        Matcher link = Pattern.compile("href=\"(ringo://fbpost[^\"]*)\"").matcher(page(loadedUrl(promotion)));
        assertTrue(link.find());
        WebView webView = promotion.findViewById(R.id.webView);
        // Ampersands inside an HTML attribute are escaped, so they are turned back before the link
        // is passed on; true means the screen handled the link instead of the web view loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1).replace("&amp;", "&")));
        // The link opens a confirmation, and accepting it ends at MainActivity once the looper
        // runs.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(promotion).getNextStartedActivity().getComponent().getClassName());
    }

    /** The last dialog shown, once it is an alert. */
    static AlertDialog dialog() {
        // instanceof is false for null, so the wait also covers the time before any dialog shows.
        return waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
    }

    private static MainActivity offersTab(SignedInApp user) {
        // The deep link's path selects the offers screen when MainActivity starts.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("ringo://screen/offers"))).setup().get();
    }

    /** The sharing-app picker, once it shows. */
    private static Dialog pickerDialog(Activity picker) {
        // The fragment is looked up with the picker dialog's class name as its tag, so the lookup
        // yields null until the fragment is added.
        DialogFragment dialog = waitFor(() -> (DialogFragment) ((InviteForFreeCreditActivity) picker).getSupportFragmentManager()
                .findFragmentByTag(SharingAppPickerDialog.class.getName()));
        // The looper is idled so that the fragment's dialog exists before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getDialog();
    }

    /** Picks the app at the position in the sharing-app picker once it shows. */
    private static void pick(Activity picker, int position) {
        shadowOf((ListView) pickerDialog(picker).findViewById(R.id.list_view)).performItemClick(position);
    }
}
