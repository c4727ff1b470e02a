/*
 * Batches rapid events so listeners fire roughly once per throttleTime milliseconds.
 * createDispatchTask either fires a one-item list at once or buffers the item and schedules
 * flushResults on the background pool for the rest of the window; while that flush is pending,
 * further items are only buffered. Both methods lock the instance, so the pending flag, timestamp
 * and buffer change together.
 */
package co.prisalor.utils.threading;

import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.event.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class ThrottledEvent<T> extends Event<List<T>> {
    private static final String LOG_TAG = ThrottledEvent.class.getSimpleName();
    private final long throttleTime;
    /**
     * Zero marks that nothing has fired yet, so the first event is never throttled.
     */
    private long lastTimeEventWasRaised = 0;
    /**
     * Set before a flush is scheduled and cleared by that flush, so at most one flush is pending
     * at a time.
     */
    private boolean isUpdateScheduled = false;
    private final List<T> results = new CopyOnWriteArrayList<>();

    public ThrottledEvent(String eventName, long throttleTime) {
        super(eventName);

        this.throttleTime = throttleTime;
    }

    synchronized public void createDispatchTask(T t) {
        if (isUpdateScheduled ) {
            results.add(t);
        } else {
            long currentTime = System.currentTimeMillis();
            boolean isFirstEvent = lastTimeEventWasRaised == 0;
            boolean shouldThrottleEvent = (currentTime - lastTimeEventWasRaised) < throttleTime;

            if (isFirstEvent) {
                List<T> ts = new ArrayList<>();
                ts.add(t);
                fire(ts);
                this.lastTimeEventWasRaised = currentTime;
            } else if (shouldThrottleEvent) {
                this.isUpdateScheduled = true;


                results.add(t);
                // The rest of the window: with throttleTime 1000, the last fire at 10000 and now
                // 10300, the delay is 700, so the flush lands at 11000.
                long delay = (throttleTime - (currentTime - this.lastTimeEventWasRaised));
                ExecutorUtils.scheduleOnBackgroundPool(()-> {
                    flushResults();
                }, delay, TimeUnit.MILLISECONDS);

            } else {
                List<T> ts = new ArrayList<>();
                ts.add(t);
                fire(ts);
                this.lastTimeEventWasRaised = currentTime;

            }
        }

    }

    /**
     * Runs on the background pool and locks this object, so it is excluded
     * against createDispatchTask.
     */
    void flushResults() {
        synchronized (this) {
            WiccaLogger.trace(LOG_TAG, "Raising after timeout with {} items ", this.results.size());
            ThrottledEvent.this.isUpdateScheduled = false;
            ThrottledEvent.this.lastTimeEventWasRaised = System.currentTimeMillis();
            fire(ThrottledEvent.this.results);
            ThrottledEvent.this.results.clear();


        }
    }
}
