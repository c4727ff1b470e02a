/*
 * Sends price and pool-number requests to the ConMan service over a StreamClient and matches each
 * reply to its caller by the iq "id" attribute. Each fetch method builds a packet with
 * ConManPacketMaker, stores a new SettableFuture under that id in the map for its request kind,
 * sends the packet, and returns the future. The constructor hooks handlePacket onto the client's
 * incoming packets. handlePacket classifies each ConMan reply, removes the matching future from
 * the right map, and completes it with a value or an exception.
 */
package co.prisalor.app.conman.client;

import co.prisalor.app.conman.PriceInfo;
import co.prisalor.app.conman.client.exceptions.ISONotSupportedException;
import co.prisalor.app.conman.client.exceptions.InsufficientInfoException;
import co.prisalor.app.conman.client.exceptions.SellingPricesAlreadyInSyncException;
import co.prisalor.config.AppConfig;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.app.constants.CallFlowType;
import co.prisalor.utils.event.EventHandler;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import to.talk.doorProxy.protocol.DoorContract;
import to.talk.stream.StreamClient;
import to.talk.stream.packets.serverProxy.IPacket;
import to.talk.stream.packets.serverProxy.IncomingPacket;
import to.talk.stream.packets.serverProxy.OutgoingPacket;

/**
 * Sends Selling price request and handles Selling price response
 */
public class ConManClient {

    /**
     * Built once from the app.domain property. It serves as the iq "to" address in
     * ConManPacketMaker and as the suffix that isFromConMan checks.
     */
    public static final String ADDRESS = "conman." + AppConfig.getProperty("app.domain");
    private static final String LOG_TAG = ConManClient.class.getSimpleName();

    /**
     * Each of the four maps is keyed by iq id and holds one request kind. The synchronized
     * wrappers keep puts from the fetch methods and removes from handlePacket from racing when
     * they run on different threads. An entry leaves its map when handlePacket removes it for its
     * reply.
     */
    private final Map<String, SettableFuture<Long>> iqIdToSellingPriceChangeTimeFutureMap =
            Collections.synchronizedMap(new HashMap<>());
    private final Map<String, SettableFuture<PriceInfo>> iqIdToSellingPriceFutureMap =
            Collections.synchronizedMap(new HashMap<>());
    private final Map<String, SettableFuture<List<PhoneNumber>>> iqIdToGenericPoolNumbersFetchFutureMap =
            Collections.synchronizedMap(new HashMap<>());
    private final StreamClient client;
    private final Map<String, SettableFuture<FetchPriceByCountryResponse>> iqIdToCountryFetchMap =
            Collections.synchronizedMap(new HashMap<>());


    /**
     * Registering at construction means replies to packets sent through this instance reach
     * handlePacket.
     */
    public ConManClient(StreamClient client) {
        this.client = client;
        registerPacketListener();
    }

    /**
     * clientLastChangeTime lets the server answer "unchanged". In that case the future fails with
     * SellingPricesAlreadyInSyncException instead of carrying groups. An "ISO not supported" or
     * GroupPriceFetchNotSupported reply fails it with ISONotSupportedException.
     */
    public ListenableFuture<FetchPriceByCountryResponse> fetchPriceByCountry(String sipUsername, String country,
                                                          long clientLastChangeTime,
                                                          PhoneNumber callerNumber,
                                                          CallFlowType callFlowType) {
        SettableFuture<FetchPriceByCountryResponse> fetchPriceByCountryFuture = SettableFuture.create();
        OutgoingPacket fetchPriceByCountryPacket =
                ConManPacketMaker.fetchPriceByCountryRequest(sipUsername, country,
                        clientLastChangeTime, callerNumber, callFlowType);

        String iq = fetchPriceByCountryPacket.getPacket().getAttribute("id");
        // The future is stored before sending, so a reply that comes back quickly still finds it.
        iqIdToCountryFetchMap.put(iq, fetchPriceByCountryFuture);
        sendPacket(sipUsername, fetchPriceByCountryPacket);
        return fetchPriceByCountryFuture;
    }

    /**
     * sipUsername is used only to address the stream packet in sendPacket; the request body
     * carries the two numbers and the call flow. An InsufficientInfoException reply fails the
     * returned future.
     */
    public ListenableFuture<PriceInfo> fetchSellingPrice(String sipUsername, PhoneNumber callerNumber,
                                                         PhoneNumber destinationNumber, CallFlowType callFlowType) {
        SettableFuture<PriceInfo> sellingPriceFuture = SettableFuture.create();
        OutgoingPacket sellingPricePacket = ConManPacketMaker.sellingPriceRequest(
                callerNumber, destinationNumber, callFlowType);

        String iq = sellingPricePacket.getPacket().getAttribute("id");
        iqIdToSellingPriceFutureMap.put(iq, sellingPriceFuture);
        sendPacket(sipUsername, sellingPricePacket);
        return sellingPriceFuture;
    }

    /**
     * Resolves with the reply's "epoch" attribute parsed as a long.
     */
    public ListenableFuture<Long> fetchSellingPriceChangeTime(String sipUsername) {
        SettableFuture<Long> sellingPriceChangeTimeFuture = SettableFuture.create();
        OutgoingPacket sellingPriceChangeTimePacket = ConManPacketMaker
                .sellingPriceChangeTimeRequest();

        String iq = sellingPriceChangeTimePacket.getPacket().getAttribute("id");
        iqIdToSellingPriceChangeTimeFutureMap.put(iq, sellingPriceChangeTimeFuture);
        sendPacket(sipUsername, sellingPriceChangeTimePacket);
        return sellingPriceChangeTimeFuture;
    }

    /**
     * Resolves with the list built by Converter.toPhoneNumbers from the reply.
     */
    public ListenableFuture<List<PhoneNumber>> fetchGenericPoolNumbers(String sipUsername, String countryIsoCode) {
        SettableFuture<List<PhoneNumber>> fetchGenericPoolNumbersFuture = SettableFuture.create();
        OutgoingPacket fetchPoolNumbersPacket =
                ConManPacketMaker.genericPoolNumbersRequest(sipUsername, countryIsoCode);
        String iq = fetchPoolNumbersPacket.getPacket().getAttribute("id");
        iqIdToGenericPoolNumbersFetchFutureMap.put(iq, fetchGenericPoolNumbersFuture);
        sendPacket(sipUsername, fetchPoolNumbersPacket);
        return fetchGenericPoolNumbersFuture;
    }

    private void registerPacketListener() {
        client.onPacketReceived.addHandler(new EventHandler<IncomingPacket>() {
            @Override
            public void onEvent(IncomingPacket packet) {
                handlePacket(packet);
            }
        });
    }

    /**
     * Packets whose "from" does not end with ADDRESS are ignored. Every handled type completes
     * exactly one future, removed by the reply's id, and returns.
     */
    private void handlePacket(IncomingPacket packet) {
        String iqIdFromPacket = packet.getAttribute("id");
        //discard any packet which isn't from conman
        if (!isFromConMan(packet)) {
            return;
        }

        String packetType = getPacketType(packet);
        WiccaLogger.trace(LOG_TAG, packetType + " packet received from ConMan");
        // Types with no case here, such as "other", are dropped, and their
        // futures stay pending.
        switch (packetType) {
            case "sellingPrice": {
                IPacket sellingPricePacket = packet.getChild("sellingPrice");
                // Float.parseFloat throws NumberFormatException on a non-numeric value and
                // NullPointerException on a missing attribute, before the future is removed.
                float price = Float.parseFloat(sellingPricePacket.getAttribute("price"));
                float originalPrice = Float.parseFloat(sellingPricePacket.getAttribute("originalSP"));
                // The timestamp is the local time the reply was handled, not a time sent by the
                // server.
                PriceInfo priceInfo = new PriceInfo(price, originalPrice, System.currentTimeMillis());
                SettableFuture<PriceInfo> sellingPriceFuture =
                        iqIdToSellingPriceFutureMap.remove(iqIdFromPacket);
                sellingPriceFuture.set(priceInfo);
                return;
            }
            case "sellingPriceChange": {
                IPacket sellingPriceChange = packet.getChild("sellingPriceChange");
                long epoch = Long.parseLong(sellingPriceChange.getAttribute("epoch"));
                SettableFuture<Long> sellingPriceChangeFuture = iqIdToSellingPriceChangeTimeFutureMap.remove(iqIdFromPacket);
                sellingPriceChangeFuture.set(epoch);
                return;
            }
            case "sellingPricesByCountry":
                IPacket fetchSellingPriceByCountry = packet.getChild("sellingPricesByCountry");
                // Boolean.parseBoolean gives true only for "true" in any letter case. A missing or
                // other value counts as unchanged and takes the exception branch.
                boolean hasChanged = Boolean.parseBoolean(fetchSellingPriceByCountry.getAttribute("hasChanged"));
                if(hasChanged) {
                    // Each child of pricesList becomes one group, in order, through Converter.
                    List<IPacket> groupPackets = fetchSellingPriceByCountry.getChild("pricesList").getChildren();
                    FetchPriceByCountryResponse fetchSellingPricesResponse = Converter.toPriceByCountryResponse(groupPackets);
                    SettableFuture<FetchPriceByCountryResponse> countryPriceFuture = iqIdToCountryFetchMap.remove(iqIdFromPacket);
                    countryPriceFuture.set(fetchSellingPricesResponse);
                } else {
                    iqIdToCountryFetchMap.remove(iqIdFromPacket).setException(  new SellingPricesAlreadyInSyncException());
                }
                return;
            // This reply type is only ever matched to a selling-price request, so only that map is
            // searched.
            case "InsufficientInfoException":
                SettableFuture<PriceInfo> sellingPrice =
                        iqIdToSellingPriceFutureMap.remove(iqIdFromPacket);
                sellingPrice.setException(new InsufficientInfoException());
                return;
            // Both server answers fail the country fetch with the same ISONotSupportedException.
            case "ISO not supported":
            case "GroupPriceFetchNotSupported":
                SettableFuture<FetchPriceByCountryResponse> countryPriceFuture = iqIdToCountryFetchMap.remove(iqIdFromPacket);
                countryPriceFuture.setException(new ISONotSupportedException());
                return;
            case "genericPoolNumbersList":
                List<PhoneNumber> poolNumbers = Converter.toPhoneNumbers(packet);
                SettableFuture<List<PhoneNumber>> fetchGenericPoolNumbersFuture =
                        iqIdToGenericPoolNumbersFetchFutureMap.remove(iqIdFromPacket);
                fetchGenericPoolNumbersFuture.set(poolNumbers);
                return;
        }
        //Conman sends exception for unsupported fetch operation
    }

    /**
     * Children are checked in a fixed order and the first match wins; for example, a packet
     * holding both sellingPrice and ConManException is typed "sellingPrice". A ConManException
     * becomes "ISO not supported" only when its text starts with that phrase, and "other"
     * otherwise.
     */
    private static String getPacketType(IPacket packet) {
        String packetType = "other";
        if (packet.hasChild("sellingPrice")) {
            packetType = "sellingPrice";
        } else if (packet.hasChild("sellingPriceChange")) {
            packetType = "sellingPriceChange";
        } else if (packet.hasChild("InsufficientInfoException")) {
            packetType = "InsufficientInfoException";
        } else if (packet.hasChild("sellingPricesByCountry")) {
            packetType = "sellingPricesByCountry";
        } else if (packet.hasChild("ConManException")) {
            packetType = packet.getChild("ConManException").getText().startsWith("ISO not supported") ? "ISO not supported" : "other";
        } else if (packet.hasChild("GroupPriceFetchNotSupported")) {
            packetType = "GroupPriceFetchNotSupported";
        } else if (packet.hasChild("genericPoolNumbersList")) {
            packetType = "genericPoolNumbersList";
        }
        return packetType;
    }

    /**
     * Because the check is a suffix match, both "conman.<domain>" and "user@conman.<domain>" pass.
     * A packet with no "from" attribute returns false.
     */
    private static boolean isFromConMan(IPacket packet) {
        return packet.hasAttribute("from") && packet.getAttribute("from")
                .endsWith(ADDRESS);
    }

    private void sendPacket(String sipUsername, OutgoingPacket packet) {
        String to = sipUsername + "@" + AppConfig.getProperty("app.domain");
        client.sendTypedPacket(to, packet, DoorContract.Type.OMS_PACKET);
    }

}
