/*
 * Holds the app's shared thread pools, each an ExecutorWrapper, plus an Executor for the Android
 * main thread. The pools are created when the class loads and are never shut down here.
 */
package co.prisalor.app.activecall;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class RingoExecutors {

    private static final int APPLICATION_THREAD_COUNT = 1;
    private static final int SIP_THREAD_COUNT = 1;
    private static final int UDP_THREAD_COUNT = 2;
    private static final int BACKGROUND_THREAD_COUNT = 4;

    /**
     * The app pool has one thread, so tasks scheduled on it run one at a time in scheduling order.
     */
    public static final ExecutorWrapper app = createExecutor(APPLICATION_THREAD_COUNT, "app");
    public static final ExecutorWrapper sip = createExecutor(SIP_THREAD_COUNT, "sip");
    public static final ExecutorWrapper udp = createExecutor(UDP_THREAD_COUNT, "udp");
    public static final ExecutorWrapper background = createExecutor(BACKGROUND_THREAD_COUNT, "background");

    /**
     * Runs submitted tasks on the main thread, directly when already on it.
     **/
    public static final Executor ui = new Executor() {
        @Override
        public void execute(final Runnable task) {
            runOnMainThread(task);
        }
    };

    /**
     * When called on the main thread, the task runs at once, synchronously. Otherwise it is queued
     * through a new Handler on the main looper and runs later.
     */
    static void runOnMainThread(final Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    public static ExecutorWrapper createExecutor(int corePoolSize, String label) {
        return new ExecutorWrapper(corePoolSize, label);
    }

}
