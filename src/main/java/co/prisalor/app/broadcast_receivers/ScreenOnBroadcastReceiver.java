/*
 * On each screen-on broadcast, registers work that runs once the app reports ready. If onboarding
 * has a user name, the screen-on is recorded against the profile's active country; otherwise the
 * tracker's screen-on count is reset.
 */
package co.prisalor.app.broadcast_receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.prisalor.app.OnboardingService;
import co.prisalor.app.WiccaApplication;
import co.prisalor.app.analytics.ScreenOnAnalyticsTracker;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.AppReadyCallback;

public class ScreenOnBroadcastReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = ScreenOnBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        WiccaLogger.debug(LOG_TAG, "Screen turned on.");

        // Registers a ready callback instead of blocking on initialization as the call receivers
        // do. The context is captured as final for use inside it.
        WiccaApplication.getInstance().addAppReadyCallback(new AppReadyCallback() {
            @Override
            public void onAppReady() {

                OnboardingService onboardingService = ServiceFactory.getOnboardingService();
                ZeusService zeusService = ServiceFactory.getZeusService();
                if (onboardingService.hasUserName()) {
                    String cc = zeusService.getProfile().getActiveCountry();
                    ScreenOnAnalyticsTracker.getInstance(context).onScreenOn(cc);
                } else {
                    ScreenOnAnalyticsTracker.getInstance(context).resetScreenOnCount();
                }
            }
        });
    }
}
