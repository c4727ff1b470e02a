/*
 * A process-wide pjsua2 Endpoint, created lazily, that holds the endpoint and transport settings.
 * start brings the library up in the order pjsua2 expects: create, init with the user agent, add a
 * TCP transport, then start. Any failure is logged rather than rethrown. After that, setMuted and
 * the inherited codec and call methods act on the running library.
 */
package co.dornevex.psip;

import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_transport_type_e;

public class PJEndpoint extends Endpoint {

    private static String LOGTAG = PJEndpoint.class.getSimpleName();
    private final ILogger logger = LogFactoryWrapper.getLogger(LOGTAG);

    private PJEpConfig epConfig;
    private TransportConfig transportConfig;

    private static PJEndpoint instance;

    /**
     * Both configs are built once and reused by start. Port 0 lets the stack choose any free local
     * port for the TCP transport.
     */
    private PJEndpoint() {

        logger.log(LOG_LEVEL.DEBUG, "Creating new epconfig");
        epConfig = new PJEpConfig();

        logger.log(LOG_LEVEL.DEBUG, "Creating new transport");
        transportConfig = new TransportConfig();
        transportConfig.setPort(0);
    }

    public static synchronized PJEndpoint getInstance() {

        if (instance == null) {
            instance = new PJEndpoint();
        }

        return instance;
    }

    /**
     * A failure at any step skips the steps after it and is only logged, so this method returns
     * normally either way.
     */
    public void start(String userAgent) {

        try {

            logger.log(LOG_LEVEL.DEBUG, "libCreate");
            libCreate();

            logger.log(LOG_LEVEL.DEBUG, "libInit");
            initLibrary(userAgent);

            logger.log(LOG_LEVEL.DEBUG, "transportCreate");
            transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, transportConfig);

            logger.log(LOG_LEVEL.DEBUG, "libStart");
            libStart();

        } catch (Exception e) {
            logger.logWithThrowable(LOG_LEVEL.ERROR, "Error initializing PJEndpoint", e);
        }
    }

    /**
     * The user agent is written into the shared epConfig before libInit reads it. A failure is
     * rethrown unchecked, so start's catch stops the bring-up before the transport is created.
     */
    private void initLibrary(String userAgent) {
        try {
            epConfig.getUaConfig().setUserAgent(userAgent);
            libInit(epConfig);

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void hangupAllCalls() {

        super.hangupAllCalls();
    }

    /**
     * Scales the microphone's transmit level: true gives 0.0 (silence) and false gives 1.0. If
     * there is no capture device media, nothing changes.
     */
    public void setMuted(boolean isOutGoingMuted) {

        float outGoingLevel = 1.0f;
        if (isOutGoingMuted) {
            outGoingLevel = 0.0f;
        }

        logger.logFormatted(LOG_LEVEL.DEBUG, "set mute enabled, level, outGoing level: {}", outGoingLevel);

        AudioMedia audMed;
        audMed = audDevManager().getCaptureDevMedia();

        if (audMed != null) {

            logger.log(LOG_LEVEL.DEBUG, "set mute enabled outgoing, capture device not null");
            audMed.adjustTxLevel(outGoingLevel);
        }
    }
}
