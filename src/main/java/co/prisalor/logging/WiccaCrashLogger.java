package co.prisalor.logging;

/**
 * Logs an uncaught exception, then hands it to the handler that was installed before this one.
 */
public class WiccaCrashLogger implements Thread.UncaughtExceptionHandler {
    private static final String LOG_TAG = WiccaCrashLogger.class.getSimpleName();
    private final Thread.UncaughtExceptionHandler previousHandler;

    public WiccaCrashLogger(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        WiccaLogger.error(LOG_TAG, "Uncaught exception in thread {}", thread.getName(), throwable);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
