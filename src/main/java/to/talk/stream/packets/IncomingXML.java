/*
 * Immutable pairing of a received packet with the id of the stream it arrived on, read through two
 * getters.
 */
package to.talk.stream.packets;

import to.talk.stream.packets.serverProxy.IPacket;

public class IncomingXML {
    private final IPacket packet;
    private final String streamId;

    public IPacket getPacket() {
        return packet;
    }

    public String getStreamId() {
        return streamId;
    }

    public IncomingXML(IPacket packet, String streamId) {
        this.packet = packet;
        this.streamId = streamId;
    }
}
