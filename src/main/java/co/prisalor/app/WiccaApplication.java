/*
 * Boots the process: onCreate loads config, sets up utilities, logging and analytics on the main
 * thread, starts the sticky service, then hands the rest of startup to initializeApp on the app
 * scheduler. initializeApp builds the module and service factories and then wires notifications,
 * crash reporting, tracking, the screen-on receiver and the VoIP layer from them. Its last step
 * marks the app ready. Other code can block on awaitInitialization or register an
 * AppReadyCallback, and the callback set's monitor guards both the ready flag and the pending
 * callbacks.
 */
package co.prisalor.app;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import co.prisalor.R;
import co.prisalor.app.activecall.contracts.VoipApplication;
import co.prisalor.app.broadcast_receivers.ScreenOnBroadcastReceiver;
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.modules.ConfigModule;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.app.utils.AppsFlyerTracker;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.apputils.ImageLoaderModule;
import co.prisalor.logging.WiccaCrashLogger;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.AppReadyCallback;
import co.prisalor.utils.NotificationUtil;
import co.prisalor.utils.app.AppUtils;
import co.prisalor.utils.threading.ExecutorUtils;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;

public class WiccaApplication extends MultiDexApplication {
    /**
     * Set in onCreate, so getInstance returns null until the platform has created the application.
     */
    private static WiccaApplication instance;
    private static final String LOG_TAG = WiccaApplication.class.getSimpleName();

    /**
     * Future of the background initializeApp run; awaitInitialization blocks on it.
     */
    private ScheduledFuture<?> initializationFuture;
    /**
     * Callbacks registered before the app is ready; notifyAppReady runs them and then empties the
     * set. Its monitor also guards isAppReady.
     */
    private final Set<AppReadyCallback> appReadyCallbacks = new HashSet<AppReadyCallback>();
    private boolean isAppReady = false;

    public static WiccaApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Loads the config module with the installed version name before any other startup step
        // runs.
        configureAppVersion();

        AppUtils.initialize(this);
        WiccaLogger.init(this);
        AnalyticsTracker.init(this);
        // The sticky service has the system bring the process back, and with it the app's connections.
        startService(new Intent(this, WiccaService.class));
        // The rest of startup runs off the main thread, and its future is kept for
        // awaitInitialization.
        initializationFuture = ExecutorUtils.runOnAppScheduler(() -> initializeApp());
    }

    final void initializeApp() {
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);

        ImageLoaderModule.init(this);
        Fabric.with(this, new Crashlytics());

        // ModuleFactory and ServiceFactory are both initialized before every later step here that
        // reads a store or service from them.
        ModuleFactory.init(getApplicationContext());

        // initialized again on the background initialization thread
        AppUtils.initialize(this);

        final int iconRes = R.drawable.notification_icon;
        final String appDisplayName = getString(R.string.app_name);
        final int themeColor = getResources().getColor(R.color.theme_color);
        NotificationUtil.init(this, iconRes, appDisplayName, themeColor);

        ServiceFactory.init(getApplicationContext());

        setupOnboardingAndCrashLogger();

        AppsFlyerTracker.init(this, ServiceFactory.getOnboardingService());

        registerScreenOnReceiver();

        VoipApplication.initialize(getApplicationContext(),
                ServiceFactory.getZeusService(),
                ServiceFactory.getOnboardingService(),
                ServiceFactory.getConManService(),
                ModuleFactory.getContactsStore(),
                ServiceFactory.getRingoCallLogService());
        notifyAppReady();
    }

    private void registerScreenOnReceiver() {
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(new ScreenOnBroadcastReceiver(), screenStateFilter);
    }

    /**
     * Tags crash reports with the user's profile GUID at once if onboarding already has a user
     * name, and otherwise when the signup-completed event fires. It then replaces the default
     * uncaught-exception handler with a WiccaCrashLogger that is given the previous handler.
     */
    private static void setupOnboardingAndCrashLogger() {
        final OnboardingService onboardingService = ServiceFactory.getOnboardingService();
        final ZeusService zeusService = ServiceFactory.getZeusService();
        final Runnable setCrashlyticsIdentifier = () -> setCrashUserIdentifier(zeusService);
        if (onboardingService.hasUserName()) {
            setCrashlyticsIdentifier.run();
        } else {
            onboardingService.signupCompletedEvent.addHandler((Void v) ->
                    invokeRunnable(setCrashlyticsIdentifier, v));
        }
        final Thread.UncaughtExceptionHandler defaultHandler
                = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new WiccaCrashLogger(defaultHandler));
    }

    /**
     * Reads the GUID from the Zeus profile at call time, so a deferred call uses the profile as it
     * is when the signup event fires.
     */
    static void setCrashUserIdentifier(final ZeusService zeusService) {
        final String userIdentifier = zeusService.getProfile().getGuid();
        Crashlytics.getInstance().core.setUserIdentifier(userIdentifier);
    }

    /**
     * Adapts the Runnable to the Void-argument handler shape of the signup event; the argument is
     * ignored.
     */
    static void invokeRunnable(Runnable runnable, Void v) {
        runnable.run();
    }

    private void configureAppVersion() {
        String appVersion;
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // Fallback version when the package info can't be found, so config loading still gets
            // a value.
            appVersion = "0.0.0.0";
        }
        ConfigModule.loadConfig(getAssets(), appVersion);
    }

    public boolean isAppReady() {
        synchronized (appReadyCallbacks) {
            return isAppReady;
        }
    }

    /**
     * Blocks the caller until initializeApp has finished. An interrupt, or a failure inside
     * initializeApp, is logged and rethrown as an unchecked RuntimeException.
     */
    public void awaitInitialization() {
        try {
            initializationFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            WiccaLogger.error(LOG_TAG, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * A callback added after notifyAppReady has run is invoked at once.
     */
    public void addAppReadyCallback(AppReadyCallback callback) {
        synchronized (appReadyCallbacks) {
            if (!isAppReady) {
                appReadyCallbacks.add(callback);
                return;
            }
        }
        // Runs outside the lock, on the caller's thread, once the app is ready.
        callback.onAppReady();
    }

    /**
     * Runs every pending callback while holding the lock, then sets the flag and clears the set in
     * the same block. A concurrent addAppReadyCallback waits for this and then runs its callback
     * directly, so a callback is never left queued after the set is cleared.
     */
    private void notifyAppReady() {
        synchronized (appReadyCallbacks) {
            for (AppReadyCallback callback : appReadyCallbacks) {
                callback.onAppReady();
            }
            isAppReady = true;
            appReadyCallbacks.clear();
            WiccaLogger.debug(LOG_TAG, "Application ready");
        }
    }
}
