/*
 * A scheduled thread pool whose worker threads come from ThreadFactoryMaker with the given label.
 * After each task it logs, through WiccaLogger, any exception the task ended with.
 */
package co.prisalor.app.activecall;

import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.threading.ThreadFactoryMaker;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class ExecutorWrapper extends ScheduledThreadPoolExecutor {

    private final String label;
    private static final String LOG_MSG = "Crash in executor: ";

    public ExecutorWrapper(final int corePoolSize, final String label) {
        super(corePoolSize, ThreadFactoryMaker.create(label));
        this.label = label;
    }

    /**
     * Tasks given to submit or schedule are wrapped in a Future, which captures their exception,
     * so t arrives null. For a finished Future, get() rethrows the captured cause, and that cause
     * is logged instead.
     */
    @Override
    protected void afterExecute(final Runnable r, final Throwable t) {
        super.afterExecute(r, t);
        Throwable exception = t;
        if (exception == null && r != null && r instanceof Future<?>) {
            final Future<?> future = (Future<?>) r;
            // get() is called only on a done Future, so it returns at once and never blocks the
            // pool thread.
            if (future.isDone()) {
                try {
                    future.get();
                } catch (final CancellationException ce) {
                    // A cancelled task counts as a normal outcome and is not logged.
                    exception = null;
                } catch (final InterruptedException ie) {
                    // Restores the interrupt flag that get() cleared; nothing is logged in this
                    // case.
                    Thread.currentThread().interrupt();
                } catch (final ExecutionException ee) {
                    exception = ee.getCause();
                }
            }
        }
        if (exception != null) {
            WiccaLogger.error(LOG_MSG, exception);
        }
    }


}
