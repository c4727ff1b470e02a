/*
 * Builds the registration-status query that ApolloClient sends: an iq of type get addressed to
 * guid@APP_DOMAIN with a fresh id, wrapping getRegistrationStatus/userNumber, whose text is the
 * formatted phone number.
 */
package co.dornevex.apollo;

import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.UniqueIdUtils;

import to.talk.stream.packets.serverProxy.IPacket;
import to.talk.stream.packets.serverProxy.OutgoingPacket;
import to.talk.stream.packets.serverProxy.Packet;

public class PacketMaker {

    public static OutgoingPacket createRegistrationStatusPacket(String guid, PhoneNumber number) {
        IPacket outgoingPacket = new Packet("iq") {{
            putAttribute("type", "get");
            putAttribute("to", guid + "@" + ApolloClient.APP_DOMAIN);
            // ApolloClient stores the pending future under this id and matches replies by it, so
            // it must differ for each request.
            putAttribute("id", UniqueIdUtils.generateId());
        }};
        IPacket requestRegistrationStatusPacket = new Packet("getRegistrationStatus");
        IPacket userNumberPacket = new Packet("userNumber");
        userNumberPacket.setText(number.getFormattedNumber());
        requestRegistrationStatusPacket.addChild(userNumberPacket);
        outgoingPacket.addChild(requestRegistrationStatusPacket);
        return new OutgoingPacket(outgoingPacket);
    }
}
