/*
 * Copies the ip and port of a TransportEndpointAddress into final fields that Gson writes as host
 * and port, so the stats JSON holds its own copy of the address.
 */
package co.dornevex.droid.sipwrapper.stat;

import co.dornevex.droid.sipwrapper.TransportEndpointAddress;

import com.google.gson.annotations.SerializedName;

public class TransportEndpointAddressWrapper {

  @SerializedName("host")
  private final String ip;

  @SerializedName("port")
  private final long port;

  public TransportEndpointAddressWrapper(TransportEndpointAddress transportEndpointAddress) {

    this.ip = transportEndpointAddress.ip;
    this.port = transportEndpointAddress.port;

  }

}
