/*
 * Turns a call-history packet into CallLog objects, one for each child of its callHistory/data
 * node, in packet order. Each child's text fields are read by name and converted to numbers, and
 * its callFlow and direction strings are mapped to a CallFlowType before the CallLog is built.
 */
package co.prisalor.atropos;

import co.prisalor.utils.app.constants.CallFlowType;

import java.util.ArrayList;
import java.util.List;

import to.talk.stream.packets.serverProxy.IPacket;
import to.talk.stream.packets.serverProxy.IncomingPacket;

public class PacketParser {
        public static List<CallLog> parseCallLogs(IncomingPacket packet) {
            IPacket callHistory = packet.getChild("callHistory");
            IPacket data = callHistory.getChild("data");
            List<IPacket> children = data.getChildren();
            List<CallLog> callLogs = new ArrayList<>();
            for (IPacket child : children) {
                String callId = child.getChild("callId").getText();
                // epochTime is parsed as a double and truncated toward zero, so text such as
                // "12.9" gives 12.
                long epochTime = Double.valueOf(child.getChild("epochTime").getText()).longValue();
                float duration = 0;
                float cost = 0;
                // For any other status, duration and cost must be numeric text, because
                // Float.parseFloat throws NumberFormatException otherwise.
                if (child.getChild("status").getText().equals("init_failed")) {
                    // in this case there is no duration and cost
                } else {
                    duration = Float.parseFloat(child.getChild("duration").getText());
                    cost = Float.parseFloat(child.getChild("cost").getText());
                }
                String callFlowTypeString = child.getChild("callFlow").getText();
                String direction = child.getChild("direction").getText();
                CallFlowType callFlowType;
                // Matching is exact and case-sensitive, so "CallOut" falls through to the
                // exception.
                if (callFlowTypeString.equals("callOut")) {
                    callFlowType = CallFlowType.CALL_OUT;
                } else if (callFlowTypeString.equals("callBack")) {
                    callFlowType = CallFlowType.CALL_BACK;
                } else if (callFlowTypeString.equals("conference")) {
                    callFlowType = CallFlowType.CONFERENCE;
                } else if (callFlowTypeString.equals("voipOut")) {
                    callFlowType = CallFlowType.VOIP_OUT;
                } else if (callFlowTypeString.equals("p2p")) {
                    // Direction matters only for p2p, and anything other than "outgoing" becomes
                    // P2P_INCOMING.
                    if (direction.equals("outgoing")) {
                        callFlowType = CallFlowType.P2P;
                    } else {
                        callFlowType = CallFlowType.P2P_INCOMING;
                    }
                } else {
                    // One unknown callFlow aborts the whole parse, so no list is returned even
                    // when earlier children were valid.
                    throw new RuntimeException("Invalid callFlowType: " + callFlowTypeString);
                }

                CallLog callLog = new CallLog(
                        callId, duration, cost, epochTime, callFlowType);
                callLogs.add(callLog);
            }
            return callLogs;
        }
}
