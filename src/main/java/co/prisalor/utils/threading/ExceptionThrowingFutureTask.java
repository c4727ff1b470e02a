package co.prisalor.utils.threading;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A task whose exception is not kept silently in the future: it goes to the running thread's
 * uncaught-exception handler, as it would for a plain thread.
 */
public class ExceptionThrowingFutureTask<T> extends FutureTask<T> {

    public ExceptionThrowingFutureTask(Runnable runnable) {
        super(runnable, null);
    }

    @Override
    protected void done() {
        try {
            get();
        } catch (CancellationException e) {
            // cancelled on purpose
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Thread thread = Thread.currentThread();
            thread.getUncaughtExceptionHandler().uncaughtException(thread, e.getCause());
        }
    }
}
