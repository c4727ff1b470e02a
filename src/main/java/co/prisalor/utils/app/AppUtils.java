package co.prisalor.utils.app;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.PowerManager;

import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.event.Event;

import java.util.List;

/**
 * AppUtils class. Keeps track, if an application goes to background.<br>
 * Need to call {@link #activityStarted()} and {@link #activityStopped()} from your app in all activities.
 * <p/>
 * Also this class will fire {@link #appInForeground} event, when app goes to foreground.
 * <p/>
 * Use {@link #appInForeground} to register {@link co.prisalor.utils.event.EventHandler} and observe that event.
 */
public class AppUtils {
    /**
     * Counts started-but-not-stopped activities across the whole process; it is static, so every
     * instance shares it.
     */
    private static final String LOG_TAG = AppUtils.class.getSimpleName();
    private static int activeActivities;
    private static AppUtils appUtils;
    private final Context context;
    /**
     * Event fired, when app goes in foreground
     */
    public Event<Void> appInForeground = new Event<>("Device_AppInForeground");

    public AppUtils(final Context context) {
        this.context = context;
    }

    /**
     * Initializes app utils class. Must be called prior to {@link #getInstance()}
     *
     * @param context
     *         application context
     */
    public static void initialize(final Context context) {
        // Only the first call creates the instance; later calls keep the first context and ignore
        // theirs.
        if (appUtils == null) {
            appUtils = new co.prisalor.utils.app.AppUtils(context);
        }
    }

    /**
     * Returns AppUtils instance
     *
     * @return app utils instance
     */
    public static AppUtils getInstance() {
        // Returns null until initialize has run.
        return appUtils;
    }

    /**
     * notifies {@link AppUtils} that activity has been started
     */
    public void activityStarted() {
        // Only the start that takes the count from 0 to 1 fires appInForeground, so moving between
        // activities does not fire it again. Every start must be paired with one activityStopped
        // call.
        if (activeActivities == 0) {
            notifyForeground();
        }
        ++activeActivities;
    }

    /**
     * notifies {@link AppUtils} that activity has been stopped
     */
    public void activityStopped() {
        // The count must drop back to 0 only when the last visible activity stops. An unpaired
        // stop would push it below 0, and later starts would then never see 0.
        --activeActivities;
        if (activeActivities == 0) {
            notifyBackground();
        }
    }

    /**
     * Check if application is in foreground
     *
     * @return true if in foreground, false otherwise
     */
    public boolean isAppInForeground() {
        // If screen is Off, the app is not in foreground
        boolean isInForeground = false;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager.isScreenOn()) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            if (procInfos != null && !procInfos.isEmpty()) {
                // Look for this app's own process running with foreground importance
                for (RunningAppProcessInfo info : procInfos) {
                    if (isForegroundImportance(info) && isOwnProcess(info)) {
                        isInForeground = true;
                        break;
                    }
                }
            }
        }
        return isInForeground;
    }

    private boolean isForegroundImportance(RunningAppProcessInfo info) {
        return info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * Exact match against the package name, so a process whose name adds a suffix to the package
     * name does not count as this app.
     */
    private boolean isOwnProcess(RunningAppProcessInfo info) {
        String packageName = context.getPackageName();
        return info.processName.equals(packageName);
    }

    private void notifyForeground() {
        WiccaLogger.debug(LOG_TAG, "App in foreground");
        // Handlers get null because the event type is Void.
        appInForeground.fire(null);
    }

    private void notifyBackground() {
        WiccaLogger.debug(LOG_TAG, "App in background");
    }
}
