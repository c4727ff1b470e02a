/*
 * Pairs a call's unique identifier with a remote TransportEndpointAddress in public final fields;
 * subclasses reuse both fields and this constructor.
 */
package co.dornevex.droid.sipwrapper.events;

import co.dornevex.droid.sipwrapper.TransportEndpointAddress;

public class RemoteAddressReceivedEvent {
    public final String uniqueCallIdentifier;
    public final TransportEndpointAddress address;

    public RemoteAddressReceivedEvent(String uniqueCallIdentifier, TransportEndpointAddress address) {
        this.uniqueCallIdentifier = uniqueCallIdentifier;
        this.address = address;
    }
}
