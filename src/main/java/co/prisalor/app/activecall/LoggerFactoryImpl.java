/*
 * Adapts the library's ILoggerFactory to WiccaLogger. Each getLogger call returns a fresh ILogger
 * bound to the given tag. Every method on that logger maps the library's level to the WiccaLogger
 * call of the same name.
 */
package co.prisalor.app.activecall;

import co.prisalor.logging.WiccaLogger;
import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.ILoggerFactory;
import co.dornevex.droid.logging.LOG_LEVEL;

public class LoggerFactoryImpl implements ILoggerFactory {

    @Override
    public ILogger getLogger(final String logTag) {
        // A new anonymous logger is made on every call. It keeps only the tag, through the
        // captured logTag.
        return new ILogger() {
            @Override
            public void log(LOG_LEVEL logLevel, String message) {
                // Only ERROR, WARN, INFO and DEBUG are matched. A message at any other level is
                // silently dropped.
                if (logLevel.equals(LOG_LEVEL.ERROR)) {
                    WiccaLogger.error(logTag, message);
                } else if (logLevel.equals(LOG_LEVEL.WARN)) {
                    WiccaLogger.warn(logTag, message);
                } else if (logLevel.equals(LOG_LEVEL.INFO)) {
                    WiccaLogger.info(logTag, message);
                }  else if (logLevel.equals(LOG_LEVEL.DEBUG)) {
                    WiccaLogger.debug(logTag, message);
                }

            }

            @Override
            public void logWithThrowable(LOG_LEVEL logLevel, String message, Throwable t) {
                if (logLevel.equals(LOG_LEVEL.ERROR)) {
                    WiccaLogger.error(logTag, message, t);
                } else if (logLevel.equals(LOG_LEVEL.WARN)) {
                    WiccaLogger.warn(logTag, message, t);
                } else if (logLevel.equals(LOG_LEVEL.INFO)) {
                    // At INFO and DEBUG the throwable is discarded and only the message is logged.
                    // ERROR and WARN pass it on.
                    WiccaLogger.info(logTag, message);
                }  else if (logLevel.equals(LOG_LEVEL.DEBUG)) {
                    WiccaLogger.debug(logTag, message);
                }
            }

            @Override
            public void logFormatted(LOG_LEVEL logLevel, String messageWithPlaceholders, Object... params) {
                if (logLevel.equals(LOG_LEVEL.ERROR)) {
                    // The placeholders and parameters are handed to WiccaLogger unformatted, so
                    // that logger does the substitution.
                    WiccaLogger.error(logTag, messageWithPlaceholders, params);
                } else if (logLevel.equals(LOG_LEVEL.WARN)) {
                    WiccaLogger.warn(logTag, messageWithPlaceholders, params);
                } else if (logLevel.equals(LOG_LEVEL.INFO)) {
                    WiccaLogger.info(logTag, messageWithPlaceholders, params);
                }  else if (logLevel.equals(LOG_LEVEL.DEBUG)) {
                    WiccaLogger.debug(logTag, messageWithPlaceholders, params);
                }
            }
        };

    }
}
