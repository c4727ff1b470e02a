/*
 * Builds the packet tree for a profile update: an iq of type "set" addressed to the user's zeus
 * address. It holds an updateProfile element with a token attribute and a preferences element with
 * a single fb_token preference. buildIq sets type, to and id, drawing a new id from UniqueIdUtils
 * on each call.
 */
package co.prisalor.zeus;

import co.prisalor.utils.UniqueIdUtils;

import to.talk.stream.packets.serverProxy.IPacket;
import to.talk.stream.packets.serverProxy.OutgoingPacket;
import to.talk.stream.packets.serverProxy.Packet;

public class ZeusPacketMaker {

    private static final String APP_DOMAIN = "apphost.example";
    private static final String ZEUS = "zeus";
    private static final String FB_TOKEN = "fb_token";

    public static OutgoingPacket buildProfilePacket(String guid, String token, String fbToken) {
        IPacket iq = buildIq("set", guid, ZEUS);
        IPacket updateProfilePacket = new Packet("updateProfile");
        updateProfilePacket.putAttribute("token", token);

        IPacket preferenceElement = new Packet("preferences");
        IPacket preferencePacket = new Packet("preference");
        preferencePacket.putAttribute("key", FB_TOKEN);
        preferencePacket.putAttribute("value", fbToken);
        // Children are attached from the inside out, so the finished tree is iq, then
        // updateProfile, then preferences, then preference.
        preferenceElement.addChild(preferencePacket);
        updateProfilePacket.addChild(preferenceElement);
        iq.addChild(updateProfilePacket);
        return new OutgoingPacket(iq);
    }

    private static IPacket buildIq(String type, final String guid, String recipient) {
        // The anonymous subclass's instance initializer sets the attributes while the packet is
        // constructed; type and guid are captured from the enclosing call.
        return new Packet("iq") {
            {
                putAttribute("type", type);
                putAttribute("to", guid + "@" + recipient + "." + APP_DOMAIN);
                putAttribute("id", UniqueIdUtils.generateId());
            }
        };
    }
}
