/*
 * Builds the iq set packet that registers a push token together with a stream key.
 */
package co.prisalor.push;

import co.prisalor.utils.UniqueIdUtils;

import to.talk.stream.packets.serverProxy.OutgoingPacket;
import to.talk.stream.packets.serverProxy.Packet;

public class PacketMaker
{
    public static OutgoingPacket buildSetPushTokenPacket(final String jid, final String resource, final String streamKey, final String gcmRegistrationToken)
    {
        final Packet iq = new Packet("iq");
        iq.putAttribute("xmlns", "jabber:client");
        iq.putAttribute("id", UniqueIdUtils.generateId());
        iq.putAttribute("type", "set");
        // The iq goes from the account to itself; its setPushToken child carries the token and the
        // stream key as streamID under its own namespace, and each call gets a fresh packet id.
        iq.putAttribute("from", jid);
        iq.putAttribute("to", jid);
        final Packet setPushToken = new Packet("setPushToken");
        setPushToken.putAttribute("xmlns", "http://talk.to/extension#raven");
        setPushToken.putAttribute("token", gcmRegistrationToken);
        setPushToken.putAttribute("streamID", streamKey);
        iq.addChild(setPushToken);

        return new OutgoingPacket(iq);
    }
}
