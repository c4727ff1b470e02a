/*
 * Builds the four ConMan iq "get" requests as packet trees wrapped in OutgoingPacket. Each iq gets
 * a new id from UniqueIdUtils, which ConManClient reads back to key its pending future, and a "to"
 * built from ConManClient.ADDRESS. The two price requests encode CallFlowType as "callBack",
 * "callOut" or "voipOut".
 */
package co.prisalor.app.conman.client;

import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.UniqueIdUtils;
import co.prisalor.utils.app.constants.CallFlowType;

import to.talk.stream.packets.serverProxy.IPacket;
import to.talk.stream.packets.serverProxy.OutgoingPacket;
import to.talk.stream.packets.serverProxy.Packet;

/**
 * Generates Conman packet and puts ConMan adress in the Packet
 */
public class ConManPacketMaker {

    /**
     * Produces iq(type, to, id) > getSellingPrice(callFlow) > callerNumber and destinationNumber.
     * Each number element carries its number split into countryCode and nationalNumber attributes.
     */
    public static OutgoingPacket sellingPriceRequest(PhoneNumber callerNumber, PhoneNumber number,
            CallFlowType callFlowType) {
        //construct callerNumber packet
        IPacket callerNumberPacket = new Packet("callerNumber");
        callerNumberPacket.putAttribute("countryCode", callerNumber.getCountryCode());
        callerNumberPacket.putAttribute("nationalNumber", callerNumber.getNationalNumber());

        //construct destinationNumber packet
        IPacket destinationNumberPacket = new Packet("destinationNumber");
        destinationNumberPacket.putAttribute("countryCode", number.getCountryCode());
        destinationNumberPacket.putAttribute("nationalNumber", number.getNationalNumber());

        IPacket sellingPricePacket = new Packet("getSellingPrice");
        sellingPricePacket.addChild(callerNumberPacket);
        sellingPricePacket.addChild(destinationNumberPacket);
        // Any flow other than CALL_BACK or CALL_OUT, null included, is sent as voipOut.
        if (callFlowType == CallFlowType.CALL_BACK) {
            sellingPricePacket.putAttribute("callFlow", "callBack");
        } else if (callFlowType == CallFlowType.CALL_OUT) {
            sellingPricePacket.putAttribute("callFlow", "callOut");
        } else {
            sellingPricePacket.putAttribute("callFlow", "voipOut");
        }

        IPacket packet = new Packet("iq");
        packet.addChild(sellingPricePacket);
        packet.putAttribute("type", "get");
        packet.putAttribute("to", ConManClient.ADDRESS); //conman address
        packet.putAttribute("id", UniqueIdUtils.generateId());

        return new OutgoingPacket(packet);
    }

    /**
     * Takes no arguments; the request is just the empty getSellingPriceChangeTime element under a
     * new iq.
     */
    public static OutgoingPacket sellingPriceChangeTimeRequest() {
        Packet sellingPriceChangeTimePacket = new Packet("getSellingPriceChangeTime");
        IPacket packet = new Packet("iq");
        packet.putAttribute("type", "get");
        packet.putAttribute("to", ConManClient.ADDRESS); //conman address
        packet.putAttribute("id", UniqueIdUtils.generateId());
        packet.addChild(sellingPriceChangeTimePacket);

        return new OutgoingPacket(packet);
    }

    /**
     * Unlike sellingPriceRequest, the "to" is prefixed with sipUsername@ and the caller goes in as
     * one full-number attribute. lastChangeTime is sent as a decimal string, so 0 becomes "0".
     */
    public static OutgoingPacket fetchPriceByCountryRequest(String sipUsername, String country,
            long clientLastChangeTime,
            PhoneNumber callerNumber,
            CallFlowType callFlowType) {
        IPacket iqPacket = new Packet("iq");
        iqPacket.putAttribute("type", "get");
        iqPacket.putAttribute("id", UniqueIdUtils.generateId());
        iqPacket.putAttribute("to", sipUsername + "@" + ConManClient.ADDRESS);

        Packet fetchSellingPricePacket = new Packet("fetchSellingPriceByCountry");
        fetchSellingPricePacket.putAttribute("iso", country);
        fetchSellingPricePacket.putAttribute("lastChangeTime", String.valueOf(clientLastChangeTime));
        fetchSellingPricePacket.putAttribute("callerPhoneNumber", callerNumber.getFullNumber());
        if(callFlowType == CallFlowType.CALL_BACK) {
            fetchSellingPricePacket.putAttribute("callFlow", "callBack");
        } else if (callFlowType == CallFlowType.CALL_OUT) {
            fetchSellingPricePacket.putAttribute("callFlow", "callOut");
        } else {
            fetchSellingPricePacket.putAttribute("callFlow", "voipOut");
        }

        iqPacket.addChild(fetchSellingPricePacket);
        return new OutgoingPacket(iqPacket);
    }

    /**
     * Carries only the ISO code; the reply is read by Converter.toPhoneNumbers.
     */
    public static OutgoingPacket genericPoolNumbersRequest(String sipUsername,
                                                                                   String iso) {
        IPacket iqPacket = new Packet("iq");
        iqPacket.putAttribute("type", "get");
        iqPacket.putAttribute("id", UniqueIdUtils.generateId());
        iqPacket.putAttribute("to", sipUsername + "@" + ConManClient.ADDRESS);

        Packet fetchGenericPoolNumbersPacket =
                new Packet("fetchGenericPoolNumbers");
        fetchGenericPoolNumbersPacket.putAttribute("iso", iso);
        iqPacket.addChild(fetchGenericPoolNumbersPacket);
        return new OutgoingPacket(iqPacket);
    }

}
