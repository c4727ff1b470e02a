package co.dornevex.droid.sipwrapper;

/**
 * A transport endpoint, host and port, of a call's signalling or media.
 */
public class TransportEndpointAddress {
    public final String ip;
    public final int port;

    public TransportEndpointAddress(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public String toString() {
        return ip + ":" + port;
    }
}
