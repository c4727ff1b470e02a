package co.prisalor.logging;

import static org.junit.Assert.assertTrue;

import co.prisalor.app.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The started app catches a crash on any thread and logs it with the thread it came from. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {

    @Test
    public void anUncaughtExceptionIsLoggedWithItsThread() throws Exception {
        new SignedInApp("1", "415568");
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof WiccaCrashLogger);

        handler.uncaughtException(new Thread("crashing"), new IllegalStateException("boom"));
        assertTrue(ShadowLog.getLogsForTag("WiccaCrashLogger").stream()
                .anyMatch(log -> log.msg.contains("crashing") && log.msg.contains("IllegalStateException: boom")));
    }
}
