/*
 * Runs a single test through the whole app start against the local servers, with every permission
 * the app requests granted. launch() starts SplashActivity with a launcher intent. follow() keeps
 * building each activity that the current one starts until one starts nothing, then prints that
 * activity's texts and writes its screenshot through show(). Sign-up fills the form fields
 * directly, reads the one-time code the server issued for a random number, and confirms the dialog
 * that follows. Each later start calls launch() again, so the state the app kept from earlier
 * starts decides where the user lands.
 */
package co.prisalor.app.ui.activities;

import static co.prisalor.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.WiccaApplication;
import co.prisalor.app.WiccaService;
import co.prisalor.app.factories.ServiceFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import localserver.LocalServer;

/**
 * The program's start, and the start command (README): the local servers up, the app started from
 * its launcher intent, each screen it lands on printed (activity and visible texts) and saved as a
 * screenshot under target/screens/. A new user lands on sign-up; signed up through its screens, the
 * user is shown the tour, then the home screen's one-time tours, and started again lands on the home
 * screen, whose every tab shows its fragment. The app's start also starts its sticky service.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Fragments in tab order: entry i must be the fragment shown after tab i is selected.
     */
    private static final Class<?>[] TAB_FRAGMENTS = {co.prisalor.app.ui.fragments.DialerFragment.class,
            co.prisalor.app.ui.fragments.ContactsListContainerFragment.class,
            co.prisalor.app.ui.fragments.PromotionsFragment.class,
            co.prisalor.app.ui.fragments.BalanceDisplayFragment.class,
            co.prisalor.app.ui.fragments.OthersFragment.class};

    @Test
    public void aNewUserLandsOnSignUpAndOnceVerifiedOnTheHomeTabs() throws Exception {
        LocalServer.start();
        WiccaApplication app = (WiccaApplication) RuntimeEnvironment.getApplication();
        // The user allows what the app asks for.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);

        Activity signup = launch();
        assertEquals(SignupEnterPhoneActivity.class, signup.getClass());
        assertEquals(WiccaService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Builds a ten-digit national number whose last five digits are random, from 10000 to
        // 99998, so separate runs are unlikely to sign up the same number.
        String national = "41555" + (10000 + new Random().nextInt(89999));
        SignupEnterPhoneActivity form = (SignupEnterPhoneActivity) signup;
        // Picks +1 by its position in the configured country codes, so the number is taken as +1
        // plus the national digits.
        form.countryCodeSpinner.setSelection(ServiceFactory.getConfigService().getCountryCodes().indexOf("+1"));
        form.userFirstNameView.setText("Ada");
        form.userLastNameView.setText("Lovelace");
        form.emailTextView.setText("ada@example.com");
        form.phoneNumberTextView.setText(national);
        form.nextButton.performClick();
        NumberVerificationActivity verify = (NumberVerificationActivity) follow(form);
        // The code is read from the local server under +1-<national>; waitFor polls until the
        // server holds one.
        verify.verificationCodeTextView.setText(waitFor(() -> LocalServer.otp("+1-" + national)));
        verify.verifyButton.performClick();
        // Idling lets the verification result arrive and its dialog show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TourActivity tour = (TourActivity) follow(verify);
        ViewPager pages = (ViewPager) tour.findViewById(R.id.view_pager);
        // Jumps to the last tour page, where the start button is.
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        tour.findViewById(R.id.start_btn).performClick();
        // The home screen shows its one-time tours, one at each start, until each is dismissed.
        Activity wifiTour = follow(tour);
        assertEquals(WiFiTourActivity.class, wifiTour.getClass());
        wifiTour.findViewById(R.id.got_it).performClick();
        // A second start shows the next one-time tour, since the wifi tour was dismissed.
        Activity favoritesTour = launch();
        assertEquals(FavoritesTourActivity.class, favoritesTour.getClass());
        favoritesTour.findViewById(R.id.tour_favorites_button).performClick();
        // Both tours must have finished themselves once dismissed.
        assertTrue(wifiTour.isFinishing() && favoritesTour.isFinishing());

        MainActivity home = (MainActivity) launch();
        TabLayout tabs = (TabLayout) home.findViewById(R.id.main_tabs);
        for (int i = 0; i < TAB_FRAGMENTS.length; i++) {
            tabs.getTabAt(i).select();
            // Idling after each select lets the fragment switch run before the shown fragment is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.main_content);
            assertEquals(TAB_FRAGMENTS[i], shown.getClass());
            assertTrue(shown.isVisible());
            show(home, "MainActivity-tab" + i);
        }
    }

    /** Starts the launcher activity as the launcher does and follows the screens it opens. */
    private static Activity launch() {
        // The explicit class name makes the intent resolve to SplashActivity, carrying the same
        // action and category as a launcher start.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        return follow(Robolectric.buildActivity(SplashActivity.class, launcher).setup().get());
    }

    /** Opens each activity the one shown starts, until one stays; prints it and saves its screenshot. */
    private static Activity follow(Activity shown) {
        Activity activity = shown;
        // Waits until the shown activity is finishing or has started another, then takes its next
        // started intent, which may be null.
        Intent next = waitFor(() -> shown.isFinishing() || shadowOf(shown).peekNextStartedActivity() != null
                ? shadowOf(shown).getNextStartedActivity() : null);
        // Each activity built is asked in turn for the one it started; the first that started none
        // is the one that stays.
        while (next != null) {
            activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
            // Idling runs the new activity's posted work, which may be what starts the next
            // screen.
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        show(activity, activity.getClass().getSimpleName());
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The intent names its target only by class name, so the class is loaded by
            // reflection; an unknown name becomes an IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void show(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("screen: " + activity.getClass().getName() + " " + texts);
        // A view that was never laid out reports a width or height of 0, and createBitmap rejects
        // 0, hence the minimum of 1.
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, and mkdirs creates target/screens on
        // first use.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view is skipped along with all of its children, so only texts a user could see
        // are collected.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out of the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
