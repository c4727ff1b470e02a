/*
 * Counts screen-on events per day in a persistent store and reports them to Medusa as screen_on
 * events. Each onScreenOn call first flushes the stored count for every whole day passed since the
 * last tracked screen-on. It then increments the count and records the current time, so a day's
 * count is sent on the first screen-on of a later day.
 */
package co.prisalor.app.analytics;

import android.content.Context;

import co.prisalor.kvstore.BasicKVStore;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.events.AnalyticsEvent;

import java.util.Calendar;

public class ScreenOnAnalyticsTracker {

    private static final String LOG_TAG = ScreenOnAnalyticsTracker.class.getSimpleName();
    private static final String SCREEN_ON_COUNT_KEY = "screen_on_count";
    private static final String LAST_SCREEN_ON_TRACKED_TIME_KEY = "last_screen_on_tracked_time";
    private static final String LAST_SYNC_TIME_KEY = "last_sync_time";
    private static final long MILLISECONDS_IN_DAY = 1000 * 60 * 60 * 24;
    private static final String STORE_NAME = "analytics-service";

    private static ScreenOnAnalyticsTracker tracker = null;

    /**
     * Lazily creates one shared instance; the context from the first call opens the store, and
     * contexts passed later are ignored.
     */
    public static ScreenOnAnalyticsTracker getInstance(Context context) {
        if (tracker == null) {
            tracker = new ScreenOnAnalyticsTracker(context);
        }
        return tracker;
    }

    private ScreenOnAnalyticsTracker(Context context) {
        store = new BasicKVStore(context, STORE_NAME);
    }

    private final KeyValueStore store;

    public void onScreenOn(String userGuid) {
        Calendar cal = Calendar.getInstance();
        // Days are counted from the epoch by integer division, so day boundaries fall at UTC
        // midnight, not local midnight.
        long today = toDays(cal.getTimeInMillis());
        long lastScreenOnTrackedDays = toDays(store.getLong(LAST_SCREEN_ON_TRACKED_TIME_KEY));

        // A stored day number of 0 is taken to mean nothing has been tracked yet, so the first
        // screen-on sends no report.
        if (lastScreenOnTrackedDays != 0) {
            long daysSinceLastTracked = today - lastScreenOnTrackedDays;
            if (daysSinceLastTracked >= 1) {
                // One event is sent per missed day. If the last tracked day was 100 and today is
                // 103, three events are stamped at the start of days 100, 101 and 102. The first
                // carries the stored count and resets it, so the other two carry 0.
                for (int i = 0; i < daysSinceLastTracked; i++) {
                    sendScreenOnCounts(userGuid, (lastScreenOnTrackedDays + i) * MILLISECONDS_IN_DAY);
                }
            }
        }

        long screenOnCount = store.getLong(SCREEN_ON_COUNT_KEY);
        screenOnCount++;
        store.putLong(SCREEN_ON_COUNT_KEY, screenOnCount);
        store.putLong(LAST_SCREEN_ON_TRACKED_TIME_KEY, cal.getTimeInMillis());
    }

    public void resetScreenOnCount() {
        store.putLong(SCREEN_ON_COUNT_KEY, 0L);
    }

    private void sendScreenOnCounts(String userGuid, long eventTime) {
        WiccaLogger.debug(LOG_TAG, "Sending screen on counts to Medusa");

        long screenOnCount = store.getLong(SCREEN_ON_COUNT_KEY);

        AnalyticsEvent event = new AnalyticsEvent("screen_on").
                addAnalyticsParameter("count", screenOnCount).
                addAnalyticsParameter("cd3", userGuid).
                addAnalyticsParameter("eventTs", eventTime);

        MedusaAnalyticsTracker.getInstance().enqueueEvent(event);

        resetScreenOnCount();
        store.putLong(LAST_SYNC_TIME_KEY, System.currentTimeMillis());
    }

    private static long toDays(long milliseconds) {
        return milliseconds / MILLISECONDS_IN_DAY;
    }
}
