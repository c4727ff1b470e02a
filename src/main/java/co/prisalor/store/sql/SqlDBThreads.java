/*
 * Runs database work on two single-thread executors, one for writes and one for reads.
 */
package co.prisalor.store.sql;

import co.prisalor.utils.threading.ExceptionThrowingFutureTask;
import co.prisalor.utils.threading.ThreadFactoryMaker;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class SqlDBThreads {
    /**
     * Each executor has one thread, so writes run one at a time in submission order and so do
     * reads, but a read may run at the same time as a write.
     */
    private static ScheduledExecutorService dbWriter = Executors.newSingleThreadScheduledExecutor(ThreadFactoryMaker.create("db-writer"));
    private static ScheduledExecutorService dbReader = Executors.newSingleThreadScheduledExecutor(ThreadFactoryMaker.create("db-reader"));

    static ScheduledFuture<?> scheduleWrite(final Runnable runnable) {
        // A zero delay queues the task to run as soon as the writer thread is free; the returned
        // future can be used to wait for it or cancel it.
        return dbWriter.schedule(new ExceptionThrowingFutureTask(runnable), 0, TimeUnit.MILLISECONDS);
    }

    static ScheduledFuture<?> scheduleRead(final Runnable runnable) {
        return dbReader.schedule(new ExceptionThrowingFutureTask(runnable), 0, TimeUnit.MILLISECONDS);
    }
}
