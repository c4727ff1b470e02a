/*
 * Base for the app's activities that gates every screen on startup state. onCreate sends the user
 * to the splash screen if the app is not ready. Otherwise it sends them to the screen
 * resolveStartupClass picks, if that differs from the current one; only then does it call onReady,
 * which subclasses use for their setup. onStart and onStop report to analytics and notify
 * AppUtils, with variants that skip analytics. While resumed, a sign-out handler is registered so
 * that a sign-out restarts the startup flow.
 */
package co.prisalor.app.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import co.prisalor.app.OnboardingService;
import co.prisalor.app.WiccaApplication;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.apputils.updates.UpdateService;
import co.prisalor.config.AppConfig;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.app.AppUtils;
import co.prisalor.utils.event.EventHandler;

import com.facebook.AppEventsLogger;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String LOG_TAG
                = BaseActivity.class.getSimpleName();

    private EventHandler<Void> signoutHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        WiccaLogger.debug(LOG_TAG,
                "onCreate: " + getClass().getSimpleName());

        // Created once per instance so that onPause removes the same object that onResume added.
        if (signoutHandler == null) {
            signoutHandler = (nothing) -> onSignedOut(nothing);
        }

        if (WiccaApplication.getInstance().isAppReady()) {

           // When redirect starts another activity, this one finishes without onReady, so a
           // subclass never sets up a screen the user should not be on yet.
           if (! redirectIfNeeded()) {
               onReady(savedInstanceState);
           } else {
               WiccaLogger.debug(LOG_TAG, "Launching correct activity");
               finish();
           }

        }
        else {

            // The splash launch carries this activity's own intent in EXTRA_ACTIVITY_INTENT, then
            // this activity finishes.
            Intent splashIntent = createSplashIntent();
            startActivity(splashIntent);
            finish();
        }
    }

    private void onSignedOut(Void nothing) {

        // Send the user back into the startup flow after sign-out
        Intent onboardingIntent
                = new Intent(this,
                    resolveStartupClass(BaseActivity.class));

        // SINGLE_TOP reuses the startup activity if it is already at the top of the task instead
        // of stacking a second copy.
        onboardingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(onboardingIntent);

        finish();
    }

    @Override
    protected void onStart() {

        super.onStart();

        WiccaLogger.debug(LOG_TAG, "onStart:" + getClass().getSimpleName());

        AnalyticsTracker
                .getInstance()
                    .reportActivityStart(this);

        AppUtils
                .getInstance()
                    .activityStarted();
    }

    /**
     * For subclasses that override onStart and call this instead: it calls
     * AppCompatActivity.onStart directly, so BaseActivity.onStart and its analytics report are
     * bypassed.
     */
    protected void onStartWithoutAnalytics() {

        super.onStart();

        WiccaLogger.debug(LOG_TAG, "onStart:" + getClass().getSimpleName());

        AppUtils
                .getInstance()
                    .activityStarted();
    }

    @Override
    protected void onStop() {

        super.onStop();

        WiccaLogger
                .debug(LOG_TAG,
                    "onStop:" + getClass().getSimpleName());

        AnalyticsTracker
                .getInstance()
                    .reportActivityStop(this);

        AppUtils
                .getInstance()
                    .activityStopped();
    }

    /**
     * Counterpart of onStartWithoutAnalytics; a subclass using one should use the other so
     * AppUtils sees matching start and stop calls.
     */
    protected void onStopWithoutAnalytics() {

        super.onStop();

        WiccaLogger
                .debug(LOG_TAG,
                    "onStop:" + getClass().getSimpleName());

        AppUtils
                .getInstance()
                    .activityStopped();
    }

    @Override
    protected void onResume() {

        super.onResume();

        WiccaLogger.debug(LOG_TAG,
                "onResume:" + getClass().getSimpleName());

        AppEventsLogger
                .activateApp(this,
                        AppConfig.getProperty("facebook.app_id"));

        // Registered only while resumed, so a sign-out is handled by the foreground activity.
        ServiceFactory
                .getOnboardingService()
                    .signOutTriggeredEvent
                        .addHandler(signoutHandler);

    }

    @Override
    protected void onPause() {

        super.onPause();

        WiccaLogger
                .debug(LOG_TAG,
                    "onPause:" + getClass().getSimpleName());

        ServiceFactory
                .getOnboardingService()
                    .signOutTriggeredEvent
                        .removeHandler(signoutHandler);
    }

    // Called from onCreate once the app is ready and no redirect is needed
    protected void onReady(Bundle savedInstanceState) {

        WiccaLogger.debug(LOG_TAG,
                "onReady:" + getClass().getSimpleName());

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setElevation(0.0F);
        }

        onCreateActivity(savedInstanceState);
    }

    // The screen's own setup, run at the end of onReady
    protected void onCreateActivity(Bundle savedInstanceState) {
    }

    /**
     * Compares exact runtime classes, so only an activity that is itself the resolved class stays;
     * anything else starts the resolved class and reports true.
     */
    private boolean redirectIfNeeded() {

        boolean redirected = false;

        Class<? extends Activity> nextActivityClass
                = resolveStartupClass(getClass());

        WiccaLogger
                .debug(LOG_TAG, "Startup Class: "
                        + nextActivityClass.getSimpleName());

        if (! getClass().equals(nextActivityClass)) {

            Intent onboardingIntent = new Intent(this, nextActivityClass);

            startActivity(onboardingIntent);

            redirected = true;
        }

        return redirected;
    }

    private Intent createSplashIntent() {

        Intent splashIntent = new Intent(this, SplashActivity.class);

        // CLEAR_TOP clears the activities above the splash screen if it is already in the task.
        splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        splashIntent.putExtra(EXTRA_ACTIVITY_INTENT, getIntent());

        return splashIntent;
    }

    /**
     * Checks run in order. With no user name and no fetched profile, the result is signup; with a
     * profile but no user name, number verification; with a user name, a critical update wins over
     * a due mandatory check. Otherwise the given default comes back unchanged.
     */
    private static Class<? extends Activity> resolveStartupClass(Class<? extends Activity> defaultActivity) {

        Class<? extends Activity> nextActivityClass = defaultActivity;

        OnboardingService onboardingService = ServiceFactory.getOnboardingService();
        UpdateService updateService = ServiceFactory.getUpdateService();

        boolean userNameAvailable = onboardingService.hasUserName();
        boolean zeusProfileAvailable = onboardingService.isProfileFetched();

        if (! userNameAvailable && ! zeusProfileAvailable) {
            nextActivityClass = SignupEnterPhoneActivity.class;
        }
        else if (! userNameAvailable) {
            nextActivityClass = NumberVerificationActivity.class;
        }
        else if (updateService.isCriticalUpdate()) {
            nextActivityClass = CriticalUpdateAvailableActivity.class;

         } else if (updateService.isMandatoryUpdateCheckDue())
             nextActivityClass = MandatoryUpdateCheckActivity.class;

        return nextActivityClass;
    }

    public static Class<? extends Activity> getMainActivityClass() {

        return MainActivity.class;
    }

    public static Class<? extends Activity> getTourActivityClass() {

        // Indian users, per the profile, get the India-specific tour; everyone else gets the
        // standard one.
        return ServiceFactory.getZeusService().getProfile().isIndia() ? TourActivityIndia.class : TourActivity.class;
    }

    // Constants
    public static final String EXTRA_ACTIVITY_INTENT =
            "next_activity_intent";
}
