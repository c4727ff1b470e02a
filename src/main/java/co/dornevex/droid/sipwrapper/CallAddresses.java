/*
 * Holds the seven transport endpoints of one call: remote RTP, RTCP and signalling, local RTP and
 * RTCP, and the local signalling address in both private and public form. Every field is set only
 * in the constructor and read only through getters.
 */
package co.dornevex.droid.sipwrapper;

public class CallAddresses {
    private TransportEndpointAddress remoteRtpEndpoint;
    private TransportEndpointAddress remoteRtcpEndpoint;
    private TransportEndpointAddress remoteSignallingAddress;
    private TransportEndpointAddress localPrivateSignalAddress;
    private TransportEndpointAddress localRtpEndpoint;
    private TransportEndpointAddress localRtcpEndpoint;
    private TransportEndpointAddress localPublicSignalAddress;

    /**
     * The argument order differs from the field order used in toString: local private signalling
     * comes fourth and local public signalling last, so check positions when calling.
     */
    public CallAddresses(TransportEndpointAddress remoteRtpEndpoint, TransportEndpointAddress remoteRtcpEndpoint, TransportEndpointAddress remoteSignallingAddress, TransportEndpointAddress localPrivateSignalAddress, TransportEndpointAddress localRtpEndpoint, TransportEndpointAddress localRtcpEndpoint, TransportEndpointAddress localPublicSignalAddress) {
        this.remoteRtpEndpoint = remoteRtpEndpoint;
        this.remoteRtcpEndpoint = remoteRtcpEndpoint;
        this.remoteSignallingAddress = remoteSignallingAddress;
        this.localPrivateSignalAddress = localPrivateSignalAddress;
        this.localRtpEndpoint = localRtpEndpoint;
        this.localRtcpEndpoint = localRtcpEndpoint;
        this.localPublicSignalAddress = localPublicSignalAddress;
    }

    public TransportEndpointAddress getLocalPublicSignalAddress() {
        return localPublicSignalAddress;
    }

    public TransportEndpointAddress getLocalPrivateSignalAddress() {
        return localPrivateSignalAddress;
    }

    public TransportEndpointAddress getRemoteRtpEndpoint() {
        return remoteRtpEndpoint;
    }

    public TransportEndpointAddress getRemoteRtcpEndpoint() {
        return remoteRtcpEndpoint;
    }

    public TransportEndpointAddress getRemoteSignallingAddress() {
        return remoteSignallingAddress;
    }

    public TransportEndpointAddress getLocalRtpEndpoint() {
        return localRtpEndpoint;
    }

    public TransportEndpointAddress getLocalRtcpEndpoint() {
        return localRtcpEndpoint;
    }

    @Override
    public String toString() {
        // Null endpoints print as null through string concatenation, so this works on a partly
        // filled instance.
        return "CallAddresses{" +
                "remoteRtpEndpoint=" + remoteRtpEndpoint +
                ", remoteRtcpEndpoint=" + remoteRtcpEndpoint +
                ", remoteSignallingAddress=" + remoteSignallingAddress +
                ", localRtpEndpoint=" + localRtpEndpoint +
                ", localRtcpEndpoint=" + localRtcpEndpoint +
                ", localPrivateSignalAddress=" + localPrivateSignalAddress +
                ", localPublicSignalAddress=" + localPublicSignalAddress +
                '}';
    }
}
