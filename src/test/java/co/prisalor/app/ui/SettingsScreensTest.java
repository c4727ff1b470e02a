/*
 * Checks the More tab's screens, opening MainActivity on a deep link to that tab, and also checks
 * the tour activity. Each test signs a user in first, then clicks views and reads what the shadows
 * record: started intents, activity results, dialogs and saved preferences. Helpers for opening
 * screens, reading loaded pages and finding the shown dialog come statically from the money and
 * invite screen tests.
 */
package co.prisalor.app.ui;

import static co.prisalor.app.ui.InviteScreensTest.dialog;
import static co.prisalor.app.ui.MoneyScreensTest.loadedUrl;
import static co.prisalor.app.ui.MoneyScreensTest.open;
import static co.prisalor.app.ui.MoneyScreensTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.SignedInApp;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.activities.AboutActivity;
import co.prisalor.app.ui.activities.BaseActivity;
import co.prisalor.app.ui.activities.FaqActivity;
import co.prisalor.app.ui.activities.MainActivity;
import co.prisalor.app.ui.activities.TourActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The "More" tab's settings, help and about screens, and the first-run tour. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void theMoreTabTurnsDomesticCallingOffAndItsFaqLeadsToASupportMail() throws Exception {
        SignedInApp user = new SignedInApp("1", "415650");
        MainActivity more = moreTab();
        View domestic = more.findViewById(R.id.local_calls_enabled_checkbox);
        assertEquals(View.VISIBLE, more.findViewById(R.id.domestic_call_settings).getVisibility());
        // A single click must leave domestic calling off for the US; the value is read back from
        // the preference service, not from the view.
        domestic.performClick();
        assertFalse(ServiceFactory.getUserPreferenceService().isDomesticCallingEnabled("US"));

        more.findViewById(R.id.support).performClick();
        // The FAQ is started for a result, so the tab can act on what the FAQ reports back.
        ShadowActivity.IntentForResult faqIntent = shadowOf(more).getNextStartedActivityForResult();
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class, faqIntent.intent).setup().get();
        // Finds a link in the FAQ page whose href ends in contact-us; group 1 holds that URL
        // without its quotes.
        Matcher contactUs = Pattern.compile("href=\"([^\"]*contact-us)\"").matcher(page(loadedUrl(faq)));
        assertTrue(contactUs.find());
        WebView webView = faq.findViewById(R.id.webView);
        // The FAQ's web client must take over that link by returning true, and the FAQ then sets
        // RESULT_OK for the tab.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, contactUs.group(1)));
        assertEquals(Activity.RESULT_OK, shadowOf(faq).getResultCode());

        // Passes the FAQ's OK result back to the tab by hand, because each activity here is built
        // on its own and the result does not travel between them.
        shadowOf(more).receiveResult(faqIntent.intent, Activity.RESULT_OK, null);
        // The send intent is carried in the EXTRA_INTENT of the started intent, so it is unwrapped
        // before its action, recipient and body are checked.
        Intent mail = shadowOf(more).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("android-support@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(user.profile.getGuid()));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheTerms() throws Exception {
        new SignedInApp("1", "415650");
        AboutActivity about = open(moreTab(), R.id.about, AboutActivity.class);
        // Only the leading v is checked, so the assertion holds for any version number.
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().startsWith("v"));
        about.findViewById(R.id.terms).performClick();
        // ButterKnife takes clicks again once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        Intent terms = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://www.app.example/terms.html", terms.getDataString());
    }

    @Test
    public void roamingModeCannotBeTurnedOnAtHome() throws Exception {
        new SignedInApp("1", "415650");
        MainActivity more = moreTab();
        CompoundButton roaming = more.findViewById(R.id.roaming_mode_switch);
        // The user is at home, so turning roaming on is refused: a dialog gives the reason, and
        // both the switch and the stored preference stay off.
        roaming.performClick();
        assertEquals(more.getString(R.string.roaming_unnecessary_dialog_desc),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(roaming.isChecked());
        assertFalse(ServiceFactory.getUserPreferenceService().isRoamingModeEnabled());
    }

    @Test
    public void theTourPagesThroughToTheHomeScreen() throws Exception {
        SignedInApp user = new SignedInApp("1", "415650");
        TourActivity tour = (TourActivity) Robolectric.buildActivity(BaseActivity.getTourActivityClass(),
                new Intent(user.app, BaseActivity.getTourActivityClass())).setup().get();
        ViewPager pager = tour.findViewById(R.id.view_pager);
        // The tour has three pages, so index 2 is the last one.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        // Idling lets the page change settle before back is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        tour.onBackPressed();
        // Back on the last page steps to the page before it, index 1, instead of leaving the tour.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The start button sits on the last page, so the pager is moved back there first.
        pager.findViewById(R.id.start_btn).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
    }

    private static MainActivity moreTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ringo://screen/others"))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
