/*
 * Decides when to show the rate-us dialog, using counters kept in a KeyValueStore so they outlive
 * this object. Each callbackReceivedEvent from the Atropos service adds one to a call count.
 * showRateUsDialogIfNeeded shows the dialog only when at least MINIMUM_TIME_GAP milliseconds and
 * MINIMUM_CALLS_GAP calls have passed since it was last shown and markRatingDone has not been
 * called, then records the time and call count of this showing.
 */
package co.prisalor.app.services;

import android.support.v4.app.FragmentManager;

import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.dialogs.RateUsDialog;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;

public class RatingService {
    public static final int MINIMUM_CALLS_GAP = 10;
    /**
     * Fourteen days in milliseconds, 1209600000, which still fits in an int.
     */
    public static final int MINIMUM_TIME_GAP = 14 * 24 * 60 * 60 * 1000;
    private static final String LOG_TAG = RatingService.class.getSimpleName();
    private static final String DIALOG_LAST_SHOWN_TIME = "dialog_last_shown_time";
    private static final String CALL_COUNT = "call_count";
    private static final String DIALOG_LAST_SHOWN_CALLS = "dialog_last_shown_calls";
    private static final String RATING_DONE = "rating_done";
    private final KeyValueStore store;

    public RatingService(KeyValueStore store) {
        this.store = store;
        // Subscribes in the constructor, so counting starts as soon as the service exists.
        ServiceFactory.getAtroposService().callbackReceivedEvent.addHandler(this::onCallEvent);
    }

    private void onCallEvent(Void v) {
        incrementCallCount();
    }

    public void showRateUsDialogIfNeeded(FragmentManager fm) {
        if (isTooSoonToShowDialog() || isRatingDone()) {
            return;
        }
        WiccaLogger.debug(LOG_TAG, "Showing rate us dialog");
        new RateUsDialog().show(fm, LOG_TAG);
        // The stored time and call count become the baseline for the next gap checks.
        recordDialogShown();
    }

    public void incrementCallCount() {
        // Read-modify-write on the store; each call event adds exactly one.
        store.putInt(CALL_COUNT, store.getInt(CALL_COUNT) + 1);
    }

    public void markRatingDone() {
        store.putBoolean(RATING_DONE, true);
    }

    private boolean isRatingDone() {
        return store.getBoolean(RATING_DONE);
    }

    private boolean isTooSoonToShowDialog() {
        if (System.currentTimeMillis() - store.getLong(DIALOG_LAST_SHOWN_TIME) <
                MINIMUM_TIME_GAP) {
            return true;
        }

        // Calls since the last showing: with 40 recorded at that showing, a count of 49 gives 9
        // and blocks, while 50 gives 10 and passes.
        if (store.getInt(CALL_COUNT) - store.getInt(DIALOG_LAST_SHOWN_CALLS) < MINIMUM_CALLS_GAP) {
            return true;
        }
        return false;
    }

    private void recordDialogShown() {
        store.putLong(DIALOG_LAST_SHOWN_TIME, System.currentTimeMillis());
        store.putInt(DIALOG_LAST_SHOWN_CALLS, store.getInt(CALL_COUNT));
    }
}
