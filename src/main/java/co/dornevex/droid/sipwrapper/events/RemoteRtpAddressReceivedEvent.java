/*
 * Marks a remote address as the RTP endpoint of a call, reusing the parent's fields unchanged.
 */
package co.dornevex.droid.sipwrapper.events;

import co.dornevex.droid.sipwrapper.TransportEndpointAddress;

public class RemoteRtpAddressReceivedEvent extends RemoteAddressReceivedEvent {
    public RemoteRtpAddressReceivedEvent(String uniqueCallIdentifier, TransportEndpointAddress address) {
        super(uniqueCallIdentifier, address);
    }

    @Override
    public String toString() {
        // A null address prints as the text null here, because string concatenation never
        // dereferences it.
        return "RemoteRTPAddressReceivedEvent{" +
                "uniqueCallIdentifier='" + uniqueCallIdentifier + '\'' +
                ", address='" + address + '\'' +
                '}';
    }
}
