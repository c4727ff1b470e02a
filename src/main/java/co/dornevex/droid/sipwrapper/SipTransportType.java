package co.dornevex.droid.sipwrapper;

/**
 * This enum encapsulates different types of transport layer protocol
 */
public enum SipTransportType {
    /**
     * The transport is chosen per registration through registerWithTransport.
     */
    UDP,
    TCP,
    TLS
}
