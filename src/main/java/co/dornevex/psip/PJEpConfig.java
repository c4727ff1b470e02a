/*
 * Builds the endpoint configuration once, on construction. pjsip log output at level 4 goes to
 * SIPLogger without trailing line breaks, and the echo canceller tail length is set to 1000.
 */
package co.dornevex.psip;

import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.MediaConfig;
import org.pjsip.pjsua2.pj_log_decoration;

public class PJEpConfig extends EpConfig {
    public static String STUN_SERVER = "66.228.45.110:3478";
    private static final int LOG_LEVEL = 4;
    /**
     * Field initializers run before the constructor body, so this writer already exists when
     * configureLogging attaches it.
     */
    private SIPLogger logger = new SIPLogger();

    public PJEpConfig() {
        configure();
    }

    private void configure() {
        configureLogging();
        MediaConfig medConfig = getMedConfig();
        medConfig.setEcTailLen(1000);
        setMedConfig(medConfig);
    }

    private void configureLogging() {
        LogConfig logCfg = getLogConfig();
        logCfg.setLevel(LOG_LEVEL);
        logCfg.setConsoleLevel(LOG_LEVEL);
        logCfg.setWriter(logger);
        // Clears only the carriage-return and newline bits and keeps the other decoration flags.
        logCfg.setDecor(logCfg.getDecor() &
                ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() |
                        pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));
    }
}
