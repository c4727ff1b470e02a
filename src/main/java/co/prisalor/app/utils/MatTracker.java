/*
 * Connects the MobileAppTracker SDK to app events. init must run first. It starts the SDK with
 * keys from AppConfig and flags signed-in users as existing. It then fetches the advertising id on
 * a background thread. Finally it registers handlers that measure a session whenever the app comes
 * to the foreground, and a "registration" action with the user's email and guid when signup
 * completes. The static measureSession and measureGuidCreated methods use the same static tracker,
 * so they also depend on init having run.
 */
package co.prisalor.app.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import co.prisalor.app.OnboardingService;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.config.AppConfig;
import co.prisalor.utils.app.AppUtils;
import co.prisalor.utils.event.EventHandler;
import co.prisalor.zeus.UserProfile;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MobileAppTracker;

import java.io.IOException;

public class MatTracker {

    /**
     * Shared by every static method and event handler here. It is null until init has run.
     */
    static MobileAppTracker _mobileAppTracker;

    public static void init(final Context appContext, OnboardingService onboardingService) {
        String advertiserId = AppConfig.getProperty("mat.advertising_id");
        String conversionKey = AppConfig.getProperty("mat.conversion_key");

        // The SDK must be initialised before getInstance is called.
        MobileAppTracker.init(appContext, advertiserId, conversionKey);

        _mobileAppTracker = MobileAppTracker.getInstance();

        // The sign-in state is read once at init. A sign-in after this does not change the flag.
        boolean isExistingUser = onboardingService.isSignedIn();
        _mobileAppTracker.setExistingUser(isExistingUser);

        // get Google's advertising id on a background thread, falling back to the Android id
        Thread advertisingIdAsyncFetcher = new Thread(new Runnable() {

            @Override
            public void run() {

                ContentResolver contentResolver = appContext.getContentResolver();
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                    // The limit-ad-tracking setting is passed along with the id.
                    _mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                }
                catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | NullPointerException exc) {
                    // If any of the caught exceptions occurs, the Android id is reported instead,
                    // and no advertising id is set.
                    _mobileAppTracker.setAndroidId(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID));
                }

            }
        });
        advertisingIdAsyncFetcher.start();

        // Each init call adds another handler, so calling init twice would measure every
        // foreground session twice.
        AppUtils.getInstance().appInForeground.addHandler(new EventHandler<Void>() {

            @Override
            public void onEvent(Void result) {
                _mobileAppTracker.measureSession();

            }
        });


        onboardingService.signupCompletedEvent.addHandler(new EventHandler<Void>() {
            @Override
            public void onEvent(Void result) {
                // The profile is read when the event fires, so the Zeus service must already hold
                // the new user's email and guid by then.
                UserProfile userProfile = ServiceFactory.getZeusService().getProfile();
                _mobileAppTracker.setUserEmail(userProfile.getEmail());
                _mobileAppTracker.setUserId(userProfile.getGuid());
                _mobileAppTracker.measureAction("registration");
            }
        });

    }


    // referralActivity can be null
    public static void measureSession(Activity referralActivity) {
        // set the referrer of the session
        if (referralActivity != null) {
            _mobileAppTracker.setReferralSources(referralActivity);
        }

        // A session is measured whether or not a referrer was set.
        _mobileAppTracker.measureSession();
    }

    public static void measureGuidCreated() {
        // Same reporting as the signup handler, but under the "guid_created" action.
        UserProfile userProfile = ServiceFactory.getZeusService().getProfile();
        _mobileAppTracker.setUserEmail(userProfile.getEmail());
        _mobileAppTracker.setUserId(userProfile.getGuid());
        _mobileAppTracker.measureAction("guid_created");
    }
}
