/*
 * Holds one process-wide logger factory, set by the first init call, and serves named loggers from
 * it. init must run before getLogger, and any later init call is ignored.
 */
package co.dornevex.droid.logging;

public class LogFactoryWrapper {
    private static LogFactoryWrapper _this;
    private static ILoggerFactory _loggerFactory;
    private static final Object _lock = new Object();

    private LogFactoryWrapper(ILoggerFactory loggerFactory) {
        _loggerFactory = loggerFactory;
    }

    public static void init(ILoggerFactory loggerFactory) {
        if (_this == null) {
            synchronized (_lock) {
                if (_this == null) {
                    _this = new LogFactoryWrapper(loggerFactory);
                }
            }
        }
    }

    public static ILogger getLogger(String name) {
        // Before init this fails, since the factory field is still null.
        return _loggerFactory.getLogger(name);
    }
}
