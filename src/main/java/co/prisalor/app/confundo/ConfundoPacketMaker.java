/*
 * Builds the stream packets for number-mapping requests. Each is an "iq" element addressed to an
 * id derived from the guid, typed "set" or "get", carrying a freshly generated id and one request
 * child. An addNumber request carries a force attribute with destinationPrefix and callerNumber
 * children. A getPhonebook request carries a version attribute and a callerNumber child.
 * ConfundoClient reads the iq's id to pair replies with callbacks.
 */
package co.prisalor.app.confundo;

import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.UniqueIdUtils;

import to.talk.stream.packets.serverProxy.IPacket;
import to.talk.stream.packets.serverProxy.OutgoingPacket;
import to.talk.stream.packets.serverProxy.Packet;

public class ConfundoPacketMaker {

  public static OutgoingPacket buildAddNumberPacket(PhoneNumber callerNumber, PhoneNumber destinationNumber, String guid, boolean force) {
    IPacket iq = buildIq(guid, "set");

    // The children are added in this order: destinationPrefix, then callerNumber.
    Packet addNumber = buildForceBody(force);
    addNumber.addChild(buildDestinationPrefix(destinationNumber));
    addNumber.addChild(buildCallerNumber(callerNumber));

    iq.addChild(addNumber);
    return new OutgoingPacket(iq);
  }

  public static OutgoingPacket buildGetPhonebookPacket(int version, String guid, PhoneNumber callerNumber) {
    IPacket iq = buildIq(guid, "get");

    IPacket getPhoneBook = new Packet("getPhonebook");
    getPhoneBook.putAttribute("version", String.valueOf(version));
    getPhoneBook.addChild(buildCallerNumber(callerNumber));

    iq.addChild(getPhoneBook);
    return new OutgoingPacket(iq);
  }

  private static Packet buildForceBody(boolean force) {
    Packet body = new Packet("addNumber");
    body.putAttribute("force", String.valueOf(force));
    return body;
  }

  private static final String AT = "@";

  private static Packet buildDestinationPrefix(PhoneNumber destinationNumber) {
    // Uses the same two attributes as buildCallerNumber and differs only in element name.
    Packet destinationPrefix = new Packet("destinationPrefix");
    destinationPrefix.putAttribute("countryCode", destinationNumber.getCountryCode());
    destinationPrefix.putAttribute("nationalNumber", destinationNumber.getNationalNumber());

    return destinationPrefix;
  }

  private static Packet buildCallerNumber(PhoneNumber fromCallerNumber) {
    Packet callerNumber = new Packet("callerNumber");
    callerNumber.putAttribute("countryCode", fromCallerNumber.getCountryCode());
    callerNumber.putAttribute("nationalNumber", fromCallerNumber.getNationalNumber());

    return callerNumber;
  }

  private static String toConfundoJid(String guid) {
    // The guid becomes the local part of the address, joined to a fixed domain by "@".
    return guid + AT + "mapper.example";
  }

  private static IPacket buildIq(String guid, String packetType) {
    // The double-brace initializer creates an anonymous Packet subclass. Each call generates a new
    // id, which ConfundoClient uses as the key for its pending-request maps.
    return new Packet("iq") {{
      putAttribute("type", packetType);
      putAttribute("to", toConfundoJid(guid));
      putAttribute("id", UniqueIdUtils.generateId());
    }};
  }
}
