/*
 * Sends a registration-status query for a phone number over the stream and returns a future that
 * completes when the matching reply arrives. requestRegistrationStatus builds the query with
 * PacketMaker, stores the future in a shared map keyed by the query's id attribute, and then sends
 * it. A listener added in the constructor passes each received packet to onPacketReceived, which
 * keeps only iq packets from the app domain. The reply's id removes the future from the map, and
 * the status text either sets a RegistrationStatus or fails the future.
 */
package co.dornevex.apollo;

import co.prisalor.config.AppConfig;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.event.EventHandler;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import to.talk.doorProxy.protocol.DoorContract;
import to.talk.stream.StreamClient;
import to.talk.stream.packets.serverProxy.IncomingPacket;
import to.talk.stream.packets.serverProxy.OutgoingPacket;

public class ApolloClient {

    private static final String AT = "@";
    /**
     * Read once from configuration when the class loads; PacketMaker appends it to the query's to
     * address, and replies must come from an address ending in it.
     */
    public static final String APP_DOMAIN = AppConfig.getProperty("app.domain");
    private static final String LOG_TAG = ApolloClient.class.getSimpleName();
    /**
     * Pending requests, from query id to the future awaiting its reply; an entry leaves the map
     * when a reply with that id is handled.
     */
    private final Map<String, SettableFuture<RegistrationStatus>> registrationStatusRequestMap =
            Collections.synchronizedMap(new HashMap<String, SettableFuture<RegistrationStatus>>());
    private final StreamClient streamClient;

    public ApolloClient(StreamClient streamClient) {
        this.streamClient = streamClient;
        registerPacketListener();
    }

    public ListenableFuture<RegistrationStatus> requestRegistrationStatus(String guid, String stremId,
                                                                          PhoneNumber number) {
        SettableFuture<RegistrationStatus> statusFuture = SettableFuture.create();
        OutgoingPacket outgoingPacket = PacketMaker.createRegistrationStatusPacket(guid, number);
        // The map is synchronized, since it is written here and read from the packet handler on
        // the stream's event thread.
        registrationStatusRequestMap.put(outgoingPacket.getPacket().getAttribute("id"), statusFuture);
        // Sending only after the put means a reply that comes back at once still finds its future.
        sendPacket(stremId, outgoingPacket);
        return statusFuture;
    }

    private void sendPacket(String guid, OutgoingPacket outgoingPacket) {
        streamClient.sendTypedPacket(guid, outgoingPacket, DoorContract.Type.OMS_PACKET);
    }

    private void registerPacketListener() {
        // Added once, from the constructor; each event object is cast to IncomingPacket, so this
        // stream event must only carry that type.
        streamClient.onPacketReceived.addHandler(new EventHandler() {
            @Override
            public void onEvent(Object o) {
                onPacketReceived((IncomingPacket) o);
            }
        });
    }

    /**
     * With APP_DOMAIN d, a packet whose from is x@d passes, while one with no from attribute or a
     * from ending in another domain is dropped.
     */
    final void onPacketReceived(IncomingPacket packet) {
        if (!packet.isNamed("iq") || !isFromAppDomain(packet)) {
            return;
        }

        handleIqPacket(packet);
    }

    private boolean isFromAppDomain(IncomingPacket packet) {
        return packet.hasAttribute("from") && packet.getAttribute("from").endsWith(AT + APP_DOMAIN);
    }

    private void handleIqPacket(IncomingPacket packet) {
        String packetType = getPacketType(packet);
        WiccaLogger.debug(LOG_TAG, packetType + " packet received from Atropos");
        String packetId = packet.getAttribute("id");
        switch (packetType) {
            case "registrationStatus":
                // Using remove rather than get means each future is completed at most once, and a
                // second reply with the same id finds null and is ignored.
                SettableFuture<RegistrationStatus> registrationFuture = registrationStatusRequestMap.remove(packetId);
                if (registrationFuture != null) {
                    try {
                        registrationFuture.set(parseRegistrationStatus(packet));
                    } catch (UnknownUserException | Exception e) {
                        // Both not_registered and unknown status texts end up as the future's
                        // exception, so callers see them through the future rather than as a throw
                        // here.
                        registrationFuture.setException(e);
                    }
                }
        }
    }

    private static RegistrationStatus parseRegistrationStatus(IncomingPacket packet) throws UnknownUserException,
            Exception {
        // Reads the text of registrationStatus/status: registered_on_clotho gives REGISTERED,
        // registered_on_zeus gives UNAVAILABLE, not_registered throws UnknownUserException, and
        // any other text throws a plain Exception.
        switch (packet.getChild("registrationStatus").getChild("status").getText()) {
            case "registered_on_clotho":
                return RegistrationStatus.REGISTERED;
            case "registered_on_zeus":
                return RegistrationStatus.UNAVAILABLE;
            case "not_registered":
                throw new UnknownUserException();
            default:
                throw new Exception();
        }
    }

    private static String getPacketType(IncomingPacket packet) {
        // Only a registrationStatus child gives a type that the switch in handleIqPacket acts on;
        // everything else becomes other and is only logged.
        return packet.hasChild("registrationStatus") ? "registrationStatus" : "other";
    }

}
