/*
 * Wraps an IPacket through the OutgoingPacket constructor, adding no state or behaviour.
 */
package to.talk.stream.packets.serverProxy;

public class OutgoingPacketWithoutAck extends OutgoingPacket {

	public OutgoingPacketWithoutAck(IPacket packet) {
		super(packet);
	}
}
