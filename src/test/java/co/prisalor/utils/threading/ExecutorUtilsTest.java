/*
 * Checks that an exception thrown by a task given to runOnBackground reaches the default
 * uncaught-exception handler. A handler that queues what it receives is installed, and the
 * previous one is restored afterwards.
 */
package co.prisalor.utils.threading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExecutorUtilsTest {

    @Test
    public void aFailingBackgroundTaskReachesTheUncaughtExceptionHandler() throws Exception {
        BlockingQueue<Throwable> uncaught = new ArrayBlockingQueue<>(1);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            ExecutorUtils.runOnBackground(() -> {
                throw new IllegalStateException("sync failed");
            });
            // poll returns null after 5 seconds if nothing arrives, and the instanceof check then
            // fails.
            Throwable thrown = uncaught.poll(5, TimeUnit.SECONDS);
            assertTrue(thrown instanceof IllegalStateException);
            assertEquals("sync failed", thrown.getMessage());
        } finally {
            // Restored in finally so later tests keep the previous handler even when an assertion
            // fails.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
