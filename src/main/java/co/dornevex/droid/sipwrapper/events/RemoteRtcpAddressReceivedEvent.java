/*
 * Event that pairs a call identifier with the remote RTCP transport address. The parent type
 * stores both values, and toString reads the parent's fields.
 */
package co.dornevex.droid.sipwrapper.events;

import co.dornevex.droid.sipwrapper.TransportEndpointAddress;

public class RemoteRtcpAddressReceivedEvent extends RemoteAddressReceivedEvent
{
    public RemoteRtcpAddressReceivedEvent(String uniqueCallIdentifier, TransportEndpointAddress address)
    {
        super(uniqueCallIdentifier, address);
    }

    @Override
    public String toString()
    {
        return "RemoteRTCPAddressReceivedEvent{" +
                "uniqueCallIdentifier='" + uniqueCallIdentifier + '\'' +
                ", address='" + address + '\'' +
                '}';
    }
}
