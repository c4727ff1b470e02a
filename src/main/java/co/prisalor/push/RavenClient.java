/*
 * Looks up the stream key for an account, builds a setPushToken packet around it and the
 * registration id, and sends that packet over the same StreamClient.
 */
package co.prisalor.push;

import co.prisalor.logging.WiccaLogger;

import to.talk.doorProxy.protocol.DoorContract;
import to.talk.stream.StreamClient;
import to.talk.stream.packets.serverProxy.OutgoingPacket;

/**
 * Sends an iq -> setPushToken packet to the server to register a GCM registration ID.
 */
public class RavenClient
{
    private static final String LOG_TAG = RavenClient.class.getSimpleName();

    private StreamClient streamClient;

    public RavenClient(final StreamClient streamClient)
    {
        this.streamClient = streamClient;
    }

    public void sendGcmRegistrationId(final String jid,
                                      final String jidResource,
                                      final String registrationId)
    {
        WiccaLogger.debug(LOG_TAG, "Sending GCM Registration ID to server : " + registrationId);
        // The stream key for jid becomes the packet's streamID attribute.
        final String sessionId = streamClient.getStreamKey(jid);
        final OutgoingPacket iq = PacketMaker.buildSetPushTokenPacket(jid, jidResource, sessionId, registrationId);

        // Sent as a typed OMS_PACKET through sendTypedPacket, unlike the plain sendPacket used for
        // read receipts in MessageHandler.
        streamClient.sendTypedPacket(jid, iq, DoorContract.Type.OMS_PACKET);
    }
}
