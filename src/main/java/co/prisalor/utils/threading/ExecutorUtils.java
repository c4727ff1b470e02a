/*
 * Shared static executors and helpers for running work off the Android main thread or on it. The
 * Runnable helpers wrap their command in ExceptionThrowingFutureTask before it reaches an
 * executor, and scheduleAtFixedRate wraps its TimerTask afresh on each period, while
 * scheduleCallable passes its Callable through unwrapped. Work can go to the app LoopingScheduler,
 * a one-thread background executor, a three-thread pool, or the ui Executor, which targets the
 * main looper. All of these are created when the class loads.
 */
package co.prisalor.utils.threading;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ExecutorUtils {
    private static LoopingScheduler app = new LoopingScheduler("app");
    /**
     * One thread, so tasks sent here run one at a time rather than in parallel.
     */
    private static ScheduledExecutorService background = Executors.newScheduledThreadPool(1, ThreadFactoryMaker.create("background"));
    /**
     * Three threads shared by runOnBackgroundPool, scheduleOnBackgroundPool and scheduleCallable.
     */
    private static ScheduledExecutorService backgroundPool = Executors.newScheduledThreadPool(3, ThreadFactoryMaker.create("background-pool"));
    private static ScheduledExecutorService http = Executors.newScheduledThreadPool(2, ThreadFactoryMaker.create("http"));
    /**
     * Executor form of runOnMainThread, usable wherever an Executor is expected, such as a future
     * callback executor.
     */
    public static final Executor ui = ExecutorUtils::runOnMainThread;

    /**
     * Runs inline when already on the main looper's thread, so main-thread callers see the effect
     * synchronously; from any other thread it posts to the main queue and returns at once.
     */
    static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static ScheduledExecutorService getBackgroundPool() {
        return backgroundPool;
    }

    public static ScheduledFuture<?> runOnAppScheduler(final Runnable command) {
        final ExceptionThrowingFutureTask task = new ExceptionThrowingFutureTask(command);
        return ExecutorUtils.app.schedule(task, 0, TimeUnit.MILLISECONDS);
    }

    public static ScheduledFuture<?> runOnBackgroundPool(final Runnable command) {
        // A zero delay makes the task eligible to run at once.
        return scheduleOnBackgroundPool(command, 0, TimeUnit.SECONDS);
    }

    public static ScheduledFuture<?> runOnBackground(final Runnable command) {
        final ExceptionThrowingFutureTask task = new ExceptionThrowingFutureTask(command);
        return background.schedule(task, 0, TimeUnit.SECONDS);
    }

    public static ScheduledFuture<?> scheduleOnBackgroundPool(final Runnable command, long delay, TimeUnit unit) {
        final ExceptionThrowingFutureTask task = new ExceptionThrowingFutureTask(command);
        return ExecutorUtils.backgroundPool.schedule(task, delay, unit);
    }

    public static <V> ScheduledFuture<V> scheduleCallable(final Callable<V> command, final long delay, final TimeUnit unit) {
        // Not wrapped, so a failure surfaces through the returned future.
        return backgroundPool.schedule(command, delay, unit);
    }

    public static Future<?> submitTask(ExecutorService executor, final Runnable command) {
        final ExceptionThrowingFutureTask task = new ExceptionThrowingFutureTask(command);
        return executor.submit(task);
    }

    public static ScheduledFuture<?> scheduleAtFixedRate(final ScheduledExecutorService service, final TimerTask task, long delay, long period, TimeUnit unit) {
        // The periodic job only calls runTimerTaskNow, which queues a fresh one-shot run of the
        // task on the same service, so each period's work is a separate task; delay and period are
        // both read in unit.
        return service.scheduleAtFixedRate(() -> ExecutorUtils.runTimerTaskNow(service, task, unit), delay, period, unit);
    }

    static void runTimerTaskNow(final ScheduledExecutorService service, final TimerTask task, final TimeUnit unit) {
        // A zero delay in any unit means the task runs as soon as a pool thread is free.
        final ExceptionThrowingFutureTask future = new ExceptionThrowingFutureTask(task);
        service.schedule(future, 0, unit);
    }
}
