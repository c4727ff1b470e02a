/*
 * Builds the iq packets that AtroposClient sends to the Atropos service. Every packet starts from
 * createIqPacket, which sets its type ("set" for actions, "get" for queries), addresses it to the
 * given user id at the Atropos address and gives it a fresh id. AtroposClient uses that id to
 * match the reply. Each method then adds one child that names the request and carries its
 * attributes.
 */
package co.prisalor.atropos;

import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.UniqueIdUtils;

import java.util.List;

import to.talk.stream.packets.serverProxy.IPacket;
import to.talk.stream.packets.serverProxy.OutgoingPacket;
import to.talk.stream.packets.serverProxy.Packet;

public class PacketMaker {

    /**
     * The from argument does not become a sender field: createIqPacket uses it as the local part
     * of the to address. Each number is written with getFullNumber as the phoneNumber attribute of
     * its own child element.
     */
    public static OutgoingPacket createCallPacket(String from, PhoneNumber callerNumber, PhoneNumber destinationNumber, String callId) {
        IPacket iqSet = createIqPacket(from, "set");

        IPacket initiateCall = new Packet("initiateCall");
        initiateCall.putAttribute("callId", callId);

        IPacket callerNumberChild = new Packet("callerNumber");
        callerNumberChild.putAttribute("phoneNumber", callerNumber.getFullNumber());
        initiateCall.addChild(callerNumberChild);

        IPacket destinationNumberChild = new Packet("destinationNumber");
        destinationNumberChild.putAttribute("phoneNumber", destinationNumber.getFullNumber());
        initiateCall.addChild(destinationNumberChild);

        iqSet.addChild(initiateCall);

        return new OutgoingPacket(iqSet);
    }

    public static OutgoingPacket createConfCallPacket(String from, PhoneNumber callerNumber, List<PhoneNumber> destinationNumbers, String callId) {
        IPacket iqSet = createIqPacket(from, "set");

        IPacket initiateConfCall = new Packet("initiateConfCall");
        initiateConfCall.putAttribute("callId", callId);

        IPacket callerNumberChild = new Packet("callerNumber");
        callerNumberChild.putAttribute("phoneNumber", callerNumber.getFullNumber());
        initiateConfCall.addChild(callerNumberChild);

        IPacket destinationNumbersChild = new Packet("destinationNumbers");
        // One destinationNumber child is added per number, in list order, under a single
        // destinationNumbers wrapper. An empty list gives an empty wrapper.
        for (PhoneNumber destinationNumber: destinationNumbers) {
            IPacket destinationNumberChild = new Packet("destinationNumber");
            destinationNumberChild.putAttribute("phoneNumber", destinationNumber.getFullNumber());
            destinationNumbersChild.addChild(destinationNumberChild);
        }
        initiateConfCall.addChild(destinationNumbersChild);

        iqSet.addChild(initiateConfCall);

        return new OutgoingPacket(iqSet);
    }

    public static OutgoingPacket createCallbackReceivedPacket(String from, String callId) {
        IPacket iqSet = createIqPacket(from, "set");

        // The child name is spelled callBackReceived, with a capital B.
        IPacket callbackReceivedChild = new Packet("callBackReceived");
        callbackReceivedChild.putAttribute("callId", callId);

        iqSet.addChild(callbackReceivedChild);

        return new OutgoingPacket(iqSet);
    }

    public static OutgoingPacket createNumberOfCallsPacket(String from) {
        IPacket iqGet = createIqPacket(from, "get");

        // This child carries no attributes, so the user is identified only by the to address.
        IPacket getNumberOfCalls = new Packet("getNumberOfCallsForAUser");
        iqGet.addChild(getNumberOfCalls);

        return new OutgoingPacket(iqGet);
    }

    public static OutgoingPacket createCallHistoryPacket(String from, PhoneNumber phoneNumber) {
        IPacket iqGet = createIqPacket(from, "get");

        IPacket getCallHistory = new Packet("getCallHistory");
        getCallHistory.putAttribute("version", AtroposClient.CALL_HISTORY_API_VERSION);
        getCallHistory.putAttribute("phoneNumber", phoneNumber.getFullNumber());
        iqGet.addChild(getCallHistory);

        return new OutgoingPacket(iqGet);
    }

    /**
     * One remark child for each remark, in the order they were added.
     */
    public static OutgoingPacket createFeedbackPacket(String from, String callId, CallQualityFeedback feedback) {
        IPacket iqSet = createIqPacket(from, "set");

        IPacket postFeedback = new Packet("postFeedback");
        postFeedback.putAttribute("callId", callId);
        // The integer rating is sent as its decimal string, so a rating of 4 becomes "4".
        postFeedback.putAttribute("rating", String.valueOf(feedback.rating));
        for (String remark : feedback.remarks) {
            IPacket remarkChild = new Packet("remark");
            // Each remark is sent as element text, not as an attribute.
            remarkChild.setText(remark);
            postFeedback.addChild(remarkChild);
        }
        iqSet.addChild(postFeedback);

        return new OutgoingPacket(iqSet);
    }

    private static IPacket createIqPacket(String guid, String type) {
        return new Packet("iq") {{
            this.putAttribute("type", type);
            this.putAttribute("to", guid + "@" + AtroposClient.ADDRESS);
            // A new id is generated for each packet. A reply is matched to its pending future only
            // if it carries this same id.
            this.putAttribute("id", UniqueIdUtils.generateId());
        }};
    }



}
