/*
 * Adds a timeout to a listenable future by racing it against a scheduled failure on one shared
 * single-thread scheduler. The returned future takes whichever outcome arrives first, because a
 * settable future accepts only its first result.
 */
package co.prisalor.utils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FutureUtils {

    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public static <T> ListenableFuture<T> withTimeout(ListenableFuture<T> self, long timeout, TimeUnit unit) {
        SettableFuture<T> firstCompleted = SettableFuture.create();
        // The timer is not cancelled when self finishes first; its later setException then simply
        // has no effect. If the timer wins, a later result from self is ignored.
        executor.schedule(() -> failWithTimeout(firstCompleted), timeout, unit);
        Futures.addCallback(self, toFutureCallback(firstCompleted));
        return firstCompleted;
    }

    static Boolean failWithTimeout(SettableFuture firstCompleted) {
        // Returns false when the future had already completed.
        return firstCompleted.setException(new TimeoutException());
    }

    public static <T> FutureCallback<T> toFutureCallback(final SettableFuture<T> delegate) {
        return new FutureCallback<T>() {
            @Override
            public void onSuccess(T t) {
                delegate.set(t);
            }

            @Override
            public void onFailure(Throwable t) {
                delegate.setException(t);
            }
        };
    }

}
