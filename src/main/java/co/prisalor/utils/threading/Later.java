/*
 * Stands for a result whose work is scheduled elsewhere. The scheduler passes the running work's
 * Future to setFuture, and the work later calls set. Reads delegate to an inner SettableFuture.
 */
package co.prisalor.utils.threading;

import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A result that the scheduled work sets later. Cancelling it cancels that work too.
 */
public class Later<T> implements Future<T> {
    private final SettableFuture<T> result = SettableFuture.create();
    /**
     * The field is volatile so that a cancel on another thread sees the work given to setFuture.
     */
    private volatile Future<?> work;

    public void setFuture(Future<?> work) {
        this.work = work;
    }

    public void set(T value) {
        result.set(value);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // A cancel that comes before setFuture cancels only the result, not the work.
        if (work != null) {
            work.cancel(mayInterruptIfRunning);
        }
        // The return value reflects only the result, not whether the work was cancelled.
        return result.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return result.isCancelled();
    }

    @Override
    public boolean isDone() {
        return result.isDone();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        return result.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return result.get(timeout, unit);
    }
}
