/*
 * Copies the seven endpoints of a call's addresses into Gson-serializable fields, each a host and
 * port pair under its JSON key. The constructor reads every endpoint from the CallAddresses
 * getters and passes it through wrapAddress, so an absent endpoint becomes a null field rather
 * than a wrapper.
 */
package co.prisalor.app.activecall.stat;

import co.dornevex.droid.sipwrapper.CallAddresses;
import co.dornevex.droid.sipwrapper.TransportEndpointAddress;

import com.google.gson.annotations.SerializedName;

public class CallAddressesStatReport
{
  @SerializedName("remote_rtp_address") private final TransportEndpointAddressWrapper _remoteRtpEndpoint;
  @SerializedName("remote_rtcp_address") private final TransportEndpointAddressWrapper _remoteRtcpEndpoint;
  @SerializedName("remote_sip_address") private final TransportEndpointAddressWrapper _remoteSignallingEndpoint;

  @SerializedName("local_private_rtp_address") private final TransportEndpointAddressWrapper _localRtpEndpoint;
  @SerializedName("local_private_rtcp_address") private final TransportEndpointAddressWrapper _localRtcpEndpoint;
  @SerializedName("local_private_sip_endpoint") private TransportEndpointAddressWrapper _localPrivateSignalEndpoint;

  @SerializedName("local_sip_endpoint") private TransportEndpointAddressWrapper _localPublicSignalEndpoint;

  /**
   * callAddresses must be non-null; StatToReportConverter only builds this report when it has
   * addresses.
   */
  public CallAddressesStatReport(CallAddresses callAddresses)
  {
    _remoteRtpEndpoint = wrapAddress(callAddresses.getRemoteRtpEndpoint());
    _remoteRtcpEndpoint = wrapAddress(callAddresses.getRemoteRtcpEndpoint());
    _remoteSignallingEndpoint = wrapAddress(callAddresses.getRemoteSignallingEndpoint());

    _localRtpEndpoint = wrapAddress(callAddresses.getLocalRtpEndpoint());
    _localRtcpEndpoint = wrapAddress(callAddresses.getLocalRtcpEndpoint());
    _localPrivateSignalEndpoint = wrapAddress(callAddresses.getLocalPrivateSignalEndpoint());

    _localPublicSignalEndpoint = wrapAddress(callAddresses.getLocalPublicSignalEndpoint());
  }

  /**
   * Null in, null out, so a missing endpoint never reaches the wrapper constructor, which reads
   * the address fields directly.
   */
  private TransportEndpointAddressWrapper wrapAddress(TransportEndpointAddress address)
  {
    if(address == null) return null;
    else return new TransportEndpointAddressWrapper(address);
  }
}
