/*
 * Keeps the SIP server endpoint and its port as parsed from configuration strings, with a fixed
 * wildcard realm.
 */
package co.prisalor.app.activecall;

import co.prisalor.logging.WiccaLogger;

import java.util.List;

public class SipServerEndpoint {

    private static final String SIP_REGISTRAR_REALM = "*";
    private static final String LOG_TAG = SipServerEndpoint.class.getSimpleName();
    private static final String COLON = ":";

    private volatile int port;
    private volatile String endpoint;

    /**
     * Each entry overwrites the previous one, so only the last entry survives, and an empty list
     * leaves the old values. The port is the text between the first and second colon. For example,
     * "host:5060" gives 5060; a non-numeric port throws NumberFormatException, and an entry with
     * no colon throws ArrayIndexOutOfBoundsException.
     */
    public void setEndpoints(final List<String> sipEndpoints) {
        for (String sipEndpoint : sipEndpoints) {
            this.endpoint = sipEndpoint;
            this.port = Integer.parseInt(sipEndpoint.split(COLON)[1]);
            WiccaLogger.debug(LOG_TAG, "Initializing end point: " + sipEndpoint);
        }
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    public String getRealm() {
        return SIP_REGISTRAR_REALM;
    }

    public int getPort() {
        return port;
    }
}
