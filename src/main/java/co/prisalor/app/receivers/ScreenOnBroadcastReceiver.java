/*
 * Reacts to the screen turning on: once the app reports it is ready, the screen-on event of a
 * signed-in user is recorded with the profile's ISO country, and for a signed-out user the stored
 * count is cleared instead.
 */
package co.prisalor.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.prisalor.app.OnboardingService;
import co.prisalor.app.WiccaApplication;
import co.prisalor.app.analytics.ScreenOnAnalyticsTracker;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.logging.WiccaLogger;

public class ScreenOnBroadcastReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = ScreenOnBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        WiccaLogger.logD(LOG_TAG, "Screen turned on.");
        // Runs before any service is fetched from ServiceFactory, so the onboarding and profile
        // lookups below happen only after the app says it is ready.
        WiccaApplication.getInstance().waitTillAppIsReady();
        OnboardingService onboardingService = ServiceFactory.getOnboardingService();
        ZeusService zeusService = ServiceFactory.getZeusService();
        if (onboardingService.isSignedIn()) {
            String countryCode = zeusService.getUserProfile().getIsoCountry();
            ScreenOnAnalyticsTracker.getInstance(context).trackScreenOnEvent(countryCode);
        } else {
            ScreenOnAnalyticsTracker.getInstance(context).clearStoredCount();
        }
    }
}
