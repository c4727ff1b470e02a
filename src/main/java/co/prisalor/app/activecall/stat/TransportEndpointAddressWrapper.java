/*
 * Copies a TransportEndpointAddress's ip and port into fields that Gson writes as host and port.
 */
package co.prisalor.app.activecall.stat;

import co.dornevex.droid.sipwrapper.TransportEndpointAddress;

import com.google.gson.annotations.SerializedName;

public class TransportEndpointAddressWrapper
{
  @SerializedName("host") private final String _ip;
  @SerializedName("port") private final long _port;

  /**
   * address must be non-null; CallAddressesStatReport filters out nulls before calling this.
   */
  public TransportEndpointAddressWrapper(TransportEndpointAddress address)
  {
    _ip = address.ip;
    _port = address.port;
  }
}
