/*
 * Holds one process-wide executor, set by the first init call; later init calls are ignored, and
 * getInstance returns null until init has run. submit and schedule hand tasks to that executor and
 * discard the futures it returns.
 */
package co.dornevex.psip;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SIPScheduler {

    private final ScheduledExecutorService scheduler;
    private static SIPScheduler instance;

    private SIPScheduler(ScheduledExecutorService executorService) {
        scheduler = executorService;
    }

    public synchronized static SIPScheduler getInstance() {
        return instance;
    }

    public synchronized static void init(ScheduledExecutorService executorService) {
        if (instance == null) {
            instance = new SIPScheduler(executorService);
        }
    }

    public synchronized void submit(Runnable task) {
        scheduler.submit(task);
    }

    public synchronized void schedule(Runnable task, long delay, TimeUnit timeUnit) {
        scheduler.schedule(task, delay, timeUnit);
    }

}
