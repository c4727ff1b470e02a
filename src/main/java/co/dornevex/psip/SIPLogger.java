/*
 * Routes every pjsip log entry into the app's logger under a fixed tag, always at DEBUG level and
 * with only the message text.
 */
package co.dornevex.psip;

import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

public class SIPLogger extends LogWriter {

    private static String LOGTAG = "Voip_" + SIPLogger.class.getSimpleName();
    private static final ILogger logger = LogFactoryWrapper.getLogger(LOGTAG);

    @Override
    public void write(LogEntry logEntry) {
        logger.log(LOG_LEVEL.DEBUG, logEntry.getMsg());
    }
}
