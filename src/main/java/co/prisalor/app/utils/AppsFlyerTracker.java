/*
 * Static bridge to the AppsFlyer SDK. init sets the SDK key from AppConfig, keeps the context for
 * the parameterless track methods, and subscribes to the app-in-foreground and signup-completed
 * events. A foreground event sends a plain tracking hit. Signup completion and trackGuidCreated
 * first set the user id and email from the profile, then send a named event. The track methods
 * read applicationContext, so init must run first.
 */
package co.prisalor.app.utils;

import android.content.Context;

import co.prisalor.app.OnboardingService;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.config.AppConfig;
import co.prisalor.utils.app.AppUtils;
import co.prisalor.zeus.UserProfile;

import com.appsflyer.AppsFlyerLib;

public final class AppsFlyerTracker {

    /**
     * Set only by init and null before it; used by the track methods that take no context.
     */
    private static Context applicationContext;

    public static void init(final Context context, OnboardingService onboardingService) {

        AppsFlyerLib.setAppsFlyerKey(AppConfig.getProperty("appsflyer.key"));
        AppsFlyerTracker.applicationContext = context;

        AppUtils.getInstance().appInForeground.addHandler(o-> onAppInForeground(context, (Void) o));
        onboardingService.signupCompletedEvent.addHandler(o-> onSignupCompleted(context, (Void) o));
    }

    static void onAppInForeground(Context context, Void event) {
        AppsFlyerLib.sendTracking(context);
    }

    static void onSignupCompleted(Context context, Void event) {
        UserProfile profile = ServiceFactory.getZeusService().getProfile();
        AppsFlyerLib.setAppUserId(profile.getGuid());
        AppsFlyerLib.setUserEmails(new String[]{profile.getEmail()});
        AppsFlyerLib.sendTrackingWithEvent(context, "registration", "");
    }

    public static void trackGuidCreated() {
        UserProfile profile = ServiceFactory.getZeusService().getProfile();
        AppsFlyerLib.setAppUserId(profile.getGuid());
        AppsFlyerLib.setUserEmails(new String[]{profile.getEmail()});
        AppsFlyerLib.sendTrackingWithEvent(applicationContext, "guid_created", "");
    }

    public static void trackFirstCall() {
        AppsFlyerLib.sendTrackingWithEvent(applicationContext, "first_call", "");
    }

    public static void trackFirstPayment() {
        AppsFlyerLib.sendTrackingWithEvent(applicationContext, "first_payment", "");
    }
}
