/*
 * Sends a profile update over a StreamClient: ZeusPacketMaker builds the iq packet, and send
 * delivers it to the destination typed as DoorContract.Type.OMS_PACKET.
 */
package co.prisalor.zeus;

import to.talk.doorProxy.protocol.DoorContract;
import to.talk.stream.StreamClient;
import to.talk.stream.packets.serverProxy.OutgoingPacket;

public class ZeusDoorClient {

    private final StreamClient client;

    public ZeusDoorClient(StreamClient client) {
        this.client = client;
    }

    public void sendProfileUpdate(String guid, String destination, String token, String fbToken) {
        send(destination, ZeusPacketMaker.buildProfilePacket(guid, token, fbToken));
    }

    private void send(String destination, OutgoingPacket payload) {
        client.sendTypedPacket(destination, payload, DoorContract.Type.OMS_PACKET);
    }
}
