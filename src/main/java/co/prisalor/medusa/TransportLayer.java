package co.prisalor.medusa;

import co.prisalor.utils.event.Event;

import to.talk.stream.packets.serverProxy.IncomingPacket;
import to.talk.stream.packets.serverProxy.OutgoingPacket;

/**
 * The connection the tracker talks to Medusa over: the app sends the tracker's packets on it, fires
 * the packets it receives into onPacketReceived and fires onConnectionEstablishment on each connect.
 */
public abstract class TransportLayer {
    public final Event<IncomingPacket> onPacketReceived = new Event<>("medusa-packet-received");
    public final Event<Void> onConnectionEstablishment = new Event<>("medusa-connection-established");

    public abstract void sendPacket(OutgoingPacket packet);

    public abstract boolean isConnected();
}
