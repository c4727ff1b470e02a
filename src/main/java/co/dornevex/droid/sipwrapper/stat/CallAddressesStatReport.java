/*
 * Flattens a CallAddresses object into seven optional endpoint entries for Gson serialization,
 * using the JSON keys given by the annotations. The constructor reads each remote and local
 * endpoint in turn and passes it through toWrapper, so every field is either a
 * TransportEndpointAddressWrapper or null. StatToReportConverter builds one of these only when the
 * call's addresses are present. The remote side covers RTP, RTCP and SIP. The local side covers
 * private RTP and RTCP, plus a private and a public signalling endpoint.
 */
package co.dornevex.droid.sipwrapper.stat;

import co.dornevex.droid.sipwrapper.CallAddresses;
import co.dornevex.droid.sipwrapper.TransportEndpointAddress;

import com.google.gson.annotations.SerializedName;

public class CallAddressesStatReport {
    @SerializedName("remote_rtp_address")
    final private TransportEndpointAddressWrapper remoteRtpEndpoint;

    @SerializedName("remote_rtcp_address")
    final private TransportEndpointAddressWrapper remoteRtcpEndpoint;

    @SerializedName("remote_sip_address")
    final private TransportEndpointAddressWrapper remoteSignallingEndpoint;


    @SerializedName("local_private_rtp_address")
    final private TransportEndpointAddressWrapper localRtpEndpoint;

    @SerializedName("local_private_rtcp_address")
    final private TransportEndpointAddressWrapper localRtcpEndpoint;

    @SerializedName("local_private_sip_endpoint")
    private TransportEndpointAddressWrapper localPrivateSignalEndpoint;

    @SerializedName("local_sip_endpoint")
    private TransportEndpointAddressWrapper localPublicSignalEndpoint;

    /**
     * callAddresses must be non-null. Each endpoint is converted on its own, so a missing one
     * leaves only that field null and the rest intact.
     */
    public CallAddressesStatReport(CallAddresses callAddresses) {
        this.remoteRtpEndpoint = toWrapper(callAddresses.getRemoteRtpEndpoint());
        this.remoteRtcpEndpoint = toWrapper(callAddresses.getRemoteRtcpEndpoint());
        this.remoteSignallingEndpoint = toWrapper(callAddresses.getRemoteSignallingAddress());
        this.localRtpEndpoint = toWrapper(callAddresses.getLocalRtpEndpoint());
        this.localRtcpEndpoint = toWrapper(callAddresses.getLocalRtcpEndpoint());
        this.localPrivateSignalEndpoint = toWrapper(callAddresses.getLocalPrivateSignalAddress());
        this.localPublicSignalEndpoint = toWrapper(callAddresses.getLocalPublicSignalAddress());
    }

    /**
     * Null maps to null instead of an empty wrapper; with Gson's default settings, null fields are
     * left out of the JSON entirely.
     */
    private TransportEndpointAddressWrapper toWrapper(TransportEndpointAddress address) {
        return address == null ? null : new TransportEndpointAddressWrapper(address);
    }
}
