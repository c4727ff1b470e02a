/*
 * Turns events, user properties and user states into iq packet trees ready to send. Each builder
 * starts from buildIqPacket, nests a named container, and adds one child element per map entry or
 * event parameter, using the key as the element name and the value as its text. Events are sorted
 * into three containers by their EventType tag, so the tag, not the Java subclass, decides where
 * an event lands.
 */
package co.prisalor.medusa.packets;

import co.prisalor.medusa.events.MedusaEvent;
import co.prisalor.utils.UniqueIdUtils;

import java.util.List;
import java.util.Map;

import to.talk.stream.packets.serverProxy.IPacket;
import to.talk.stream.packets.serverProxy.OutgoingPacket;
import to.talk.stream.packets.serverProxy.Packet;

public class PacketMaker {

    private final String appDomain;
    private final String addressPrefix;

    public PacketMaker(String addressPrefix, String appDomain) {
        this.addressPrefix = addressPrefix;
        this.appDomain = appDomain;
    }

    /**
     * Children appear in the order properties, events, responses, jsonEvents, and each container
     * is added even when no event of its type is present; the event list is scanned once per
     * container, which keeps list order within each container.
     */
    public OutgoingPacket buildUserEventsPacket(String uid, Map<String, String> properties, List<MedusaEvent> events) {

        IPacket packet = buildIqPacket(uid, "get");
        IPacket akUserEvents = new Packet("userEvents");
        akUserEvents.addChild(buildPropertiesPacket(properties));
        akUserEvents.addChild(buildAnalyticsEventsPacket(events));
        akUserEvents.addChild(buildResponsivenessEventsPacket(events));
        akUserEvents.addChild(buildJsonEventsPacket(events));
        packet.addChild(akUserEvents);
        return new OutgoingPacket(packet);
    }

    public OutgoingPacket buildUserStatesPacket(String uid, Map<String, String> userStates) {
        IPacket packet = buildIqPacket(uid, "get");
        IPacket akUserStates = new Packet("userStates");
        IPacket states = new Packet("states");
        // Each key becomes an element name, and child order follows the map's iteration order.
        for (String key: userStates.keySet()) {
            String value = userStates.get(key);
            IPacket kv = new Packet(key);
            kv.setText(value);
            states.addChild(kv);
        }
        akUserStates.addChild(states);
        packet.addChild(akUserStates);
        return new OutgoingPacket(packet);
    }

    private IPacket buildJsonEventsPacket(List<MedusaEvent> events) {
        IPacket jsonEvents = new Packet("jsonEvents");
        for (MedusaEvent event: events) {
            if (event.getEventType() == MedusaEvent.EventType.JSON) {
                IPacket eventPacket = buildEventPacket(event);
                jsonEvents.addChild(eventPacket);
            }
        }
        return jsonEvents;
    }

    private IPacket buildAnalyticsEventsPacket(List<MedusaEvent> events) {
        IPacket akEvents = new Packet("events");
        for (MedusaEvent event: events) {
            if (event.getEventType() == MedusaEvent.EventType.ANALYTICS) {
                IPacket eventPacket = buildEventPacket(event);
                akEvents.addChild(eventPacket);
            }
        }
        return akEvents;
    }

    private IPacket buildPropertiesPacket(Map<String, String> properties) {
        IPacket akProperties = new Packet("properties");
        for (final Map.Entry<String, String> entry : properties.entrySet()) {
            // The anonymous subclass sets the text in its initializer, which has the same effect
            // as the setText call made after construction in buildEventPacket.
            IPacket keyValuePacket = new Packet(entry.getKey()) {
                {
                    setText(entry.getValue());
                }
            };
            akProperties.addChild(keyValuePacket);
        }
        return akProperties;
    }

    private IPacket buildResponsivenessEventsPacket(List<MedusaEvent> events) {
        IPacket akResponses = new Packet("responses");
        for (MedusaEvent event: events) {
            if (event.getEventType() == MedusaEvent.EventType.RESPONSIVENESS) {
                IPacket eventPacket = buildEventPacket(event);
                akResponses.addChild(eventPacket);
            }
        }
        return akResponses;
    }

    /**
     * Every parameter, including eventName and eventTs, becomes a child element, and child order
     * follows the parameter map's iteration order.
     */
    private IPacket buildEventPacket(MedusaEvent event) {
        Map<String, String> parameters = event.getParameters();
        IPacket akEvent = new Packet("event");
        for (Map.Entry<String, String> entry: parameters.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            IPacket akEventParam = new Packet(key);
            akEventParam.setText(value);
            akEvent.addChild(akEventParam);
        }
        return akEvent;
    }

    private IPacket buildIqPacket(final String guid, final String type) {
        return new Packet("iq") {
            {
                putAttribute("type", type);
                // The prefix and domain are joined with no separator: uid u1, prefix p and domain
                // d give u1@pd.
                putAttribute("to", guid + "@" + addressPrefix + appDomain);
                // A new id is generated on each call, so each built packet gets its own.
                putAttribute("id", UniqueIdUtils.generateId());
            }
        };
    }
}
