package co.dornevex.droid.logging;

/**
 * Interface class for logging - a simple wrapper meant on top of other logging implementations
 */
public interface ILogger {

    /**
     * Each method takes the level explicitly instead of having one method per level.
     */
    void log(LOG_LEVEL level, String message);

    void logWithThrowable(LOG_LEVEL level, String message, Throwable e);

    void logFormatted(LOG_LEVEL level, String format, Object... args);

}
