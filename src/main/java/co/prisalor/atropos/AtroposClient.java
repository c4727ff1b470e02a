/*
 * Sends requests to the Atropos call service over two channels and hands back futures for their
 * results. Stream requests (single and conference calls, call history, call count, feedback,
 * callback reports) are built by PacketMaker as iq packets. Each returned future is filed in a map
 * for its kind under the packet's id, and handleResponsePacket later removes and completes it when
 * an iq reply from an Atropos address carries that id. HTTP call requests go through a Retrofit
 * interface on the io scheduler, and the reply's status code decides how the future ends. Push
 * messages from Atropos with an incomingCall child fire onIncomingRingoCall.
 */
package co.prisalor.atropos;

import co.prisalor.atropos.exceptions.AtroposException;
import co.prisalor.atropos.exceptions.CallInProgressException;
import co.prisalor.atropos.exceptions.InsufficientBalanceException;
import co.prisalor.atropos.exceptions.InsufficientCapacityException;
import co.prisalor.atropos.exceptions.RouteNotSupportedException;
import co.prisalor.config.AppConfig;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.push.MessageHandler;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.RetrofitUtils;
import co.prisalor.utils.event.Event;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Response;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Path;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import to.talk.doorProxy.protocol.DoorContract;
import to.talk.stream.StreamClient;
import to.talk.stream.packets.serverProxy.IPacket;
import to.talk.stream.packets.serverProxy.IncomingPacket;
import to.talk.stream.packets.serverProxy.OutgoingPacket;

public class AtroposClient {
    /**
     * Sent as the version attribute of every getCallHistory packet that PacketMaker builds.
     */
    public static final String CALL_HISTORY_API_VERSION = "1.1";

    private static final String LOG_TAG = AtroposClient.class.getSimpleName();

    /**
     * Read from config once, when the class loads. ADDRESS is both the domain that outgoing iq
     * packets are sent to and the one isFromAtropos accepts replies from.
     */
    public static final String APP_DOMAIN = AppConfig.getProperty("app.domain");
    public static final String ADDRESS = "atropos." + APP_DOMAIN;

    /**
     * Passed only to createSignedService. It plays no part in stream requests, whose futures stay
     * pending until a reply with a matching id is handled.
     */
    private static final int TIMEOUT_VALUE_IN_SECONDS = 15;

    /**
     * Fired with null for each Atropos push message that has an incomingCall child.
     */
    public final Event<Void> onIncomingRingoCall = new Event<>();

    /**
     * Pending stream requests, one map per kind of reply, keyed by the id attribute of the sent iq
     * packet. An entry is removed when a reply with that id is handled. Single and conference
     * calls share this first map because both are answered with a callDetails child or one of the
     * exception children.
     */
    private final Map<String, SettableFuture<CallDetailsResponse>> initiateCallRequestMap = new HashMap<>();
    private final Map<String, SettableFuture<Void>> callBackReceivedRequestMap = new HashMap<>();
    private final Map<String, SettableFuture<List<CallLog>>> callHistoryRequestMap = new HashMap<>();
    private final Map<String, SettableFuture<Void>> feedbackRequestMap = new HashMap<>();
    private final Map<String, SettableFuture<String>> getNumberOfCallsRequestMap = new HashMap<>();

    private final StreamClient streamClient;
    private final MessageHandler messageHandler;

    private AtroposProteusApi atroposProteusApi;

    /**
     * Builds the HTTP client for the proteus endpoint and registers the stream and push handlers,
     * so replies can be matched as soon as the object exists.
     */
    public AtroposClient(StreamClient streamClient, MessageHandler messageHandler, String endpoint, String keyId, String secret) {
        WiccaLogger.debug(LOG_TAG, "Initializing with endpoint: " + endpoint);

        this.streamClient = streamClient;
        this.messageHandler = messageHandler;
        this.atroposProteusApi = RetrofitUtils.createSignedService(AtroposProteusApi.class, endpoint, keyId, secret, TIMEOUT_VALUE_IN_SECONDS, LOG_TAG, null);

        registerHandlers();
    }

    public ListenableFuture<CallDetailsResponse> initiateCall(String from, String streamKey, String callId,
                                                               PhoneNumber callerNumber, PhoneNumber destinationNumber)
    {
        WiccaLogger.debug(LOG_TAG, "Initiating call request for destination: " + destinationNumber);

        SettableFuture<CallDetailsResponse> future = SettableFuture.create();
        OutgoingPacket packet = PacketMaker.createCallPacket(from, callerNumber, destinationNumber, callId);
        // The future is filed before the packet is sent, so a reply can never be handled before
        // its future is in the map.
        this.initiateCallRequestMap.put(packet.getPacket().getAttribute("id"), future);

        sendPacket(streamKey, packet);

        return future;
    }

    public ListenableFuture<CallDetailsResponse> initiateConfCall(String from, String streamKey, String callId,
                                                                   PhoneNumber callerNumber, List<PhoneNumber> destinationNumbers)
    {
        WiccaLogger.debug(LOG_TAG, "Initiating conf call request for destination numbers: "
            + Arrays.toString(destinationNumbers.toArray()));

        SettableFuture<CallDetailsResponse> future = SettableFuture.create();
        OutgoingPacket packet = PacketMaker.createConfCallPacket(from, callerNumber, destinationNumbers, callId);
        this.initiateCallRequestMap.put(packet.getPacket().getAttribute("id"), future);

        sendPacket(streamKey, packet);

        return future;
    }

    public ListenableFuture<String> getNumberOfCalls(String from, String streamKey){
        WiccaLogger.debug(LOG_TAG, "getNumberOfCalls request");

        SettableFuture<String> future = SettableFuture.create();
        OutgoingPacket packet = PacketMaker.createNumberOfCallsPacket(from);
        // Completed with the callCount attribute as raw text; it is not parsed into a number here.
        this.getNumberOfCallsRequestMap.put(packet.getPacket().getAttribute("id"), future);

        sendPacket(streamKey, packet);

        return future;
    }

    public ListenableFuture<List<CallLog>> getCallHistory(String from, String streamKey, PhoneNumber phoneNumber) {
        WiccaLogger.debug(LOG_TAG, "Call history request for: " + phoneNumber);

        SettableFuture<List<CallLog>> future = SettableFuture.create();
        OutgoingPacket packet = PacketMaker.createCallHistoryPacket(from, phoneNumber);
        this.callHistoryRequestMap.put(packet.getPacket().getAttribute("id"), future);

        sendPacket(streamKey, packet);

        return future;
    }

    public ListenableFuture<Void> postFeedback(String from, String streamKey, String callId, CallQualityFeedback feedback) {
        WiccaLogger.debug(LOG_TAG, "Posting feedback for call: " + callId);

        SettableFuture<Void> future = SettableFuture.create();
        OutgoingPacket packet = PacketMaker.createFeedbackPacket(from, callId, feedback);
        this.feedbackRequestMap.put(packet.getPacket().getAttribute("id"), future);

        sendPacket(streamKey, packet);

        return future;
    }

    public ListenableFuture<CallDetailsResponse> initiateHttpConfCall(String guid, String callId,
                                                                      PhoneNumber callerNumber, List<PhoneNumber> destinationNumbers) {

        WiccaLogger.debug(LOG_TAG, "Initiating HTTP conf call request for destinations: "
                        + Arrays.toString(destinationNumbers.toArray()));

        SettableFuture<CallDetailsResponse> future = SettableFuture.create();

        InitiateCallRequest initiateCallRequest = buildConfCallRequest(callerNumber, callId, destinationNumbers);
        // subscribeOn moves the HTTP call onto the io scheduler, so the future is completed on
        // that thread and not on the caller's.
        atroposProteusApi.initiateConfCall(initiateCallRequest, guid)
                .subscribeOn(Schedulers.io())
                .subscribe(createResponseSubscriber(future));

        return future;
    }

    public ListenableFuture<CallDetailsResponse> initiateHttpCall(String guid, String callId,
                                                                   PhoneNumber callerNumber, PhoneNumber destinationNumber) {

        WiccaLogger.debug(LOG_TAG, "Initiating HTTP call request for destination: " + destinationNumber);

        SettableFuture<CallDetailsResponse> future = SettableFuture.create();

        InitiateCallRequest initiateCallRequest = buildCallRequest(callerNumber, destinationNumber, callId);
        atroposProteusApi.initiateCall(initiateCallRequest, guid)
                .subscribeOn(Schedulers.io())
                .subscribe(createResponseSubscriber(future));

        return future;
    }

    /**
     * Bridges the Retrofit Observable to the future. Transport failures arrive in onError and fail
     * the future, while any response that is received, whatever its status, goes to
     * handleResponse.
     */
    private Subscriber<Response<CallDetailsResponse>> createResponseSubscriber(final SettableFuture<CallDetailsResponse> future) {

        return new Subscriber<Response<CallDetailsResponse>>() {

            @Override
            public void onNext(Response<CallDetailsResponse> callDetailsResponseResponse) {
                handleResponse(callDetailsResponseResponse);
            }

            // Nothing to do here, because onNext or onError has already settled the future.
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                future.setException(e);
            }

            // Maps the status code to the future's outcome: 507 gives RouteNotSupportedException,
            // 508 gives CallInProgressException, 510 gives InsufficientBalanceException, 511 gives
            // InsufficientCapacityException, and any code not listed gives a plain Exception.
            public void handleResponse(Response<CallDetailsResponse> response) {
                switch (response.code()) {
                    case 200:
                        future.set(response.body());
                    case 507:
                        future.setException(new RouteNotSupportedException());
                        break;
                    case 508:
                        future.setException(new CallInProgressException());
                        break;
                    case 510:
                        future.setException(new InsufficientBalanceException());
                        break;
                    case 511:
                        future.setException(new InsufficientCapacityException());
                        break;
                    default:
                        future.setException(new Exception("initiate call using proteus failed"));
                }
            }

        };
    }

    public ListenableFuture<Void> reportCallbackReceived(String from, String streamKey, String callId) {
        WiccaLogger.debug(LOG_TAG, "Reporting callback received: " + callId);

        SettableFuture<Void> future = SettableFuture.create();
        OutgoingPacket packet = PacketMaker.createCallbackReceivedPacket(from, callId);
        this.callBackReceivedRequestMap.put(packet.getPacket().getAttribute("id"), future);

        sendPacket(streamKey, packet);

        return future;
    }

    private void sendPacket(String to, OutgoingPacket packet) {
        // streamKey is passed in as to and selects the stream; every packet goes out typed as
        // OMS_PACKET.
        streamClient.sendTypedPacket(to, packet, DoorContract.Type.OMS_PACKET);
    }

    private void registerHandlers() {
        // The stream handler casts every received packet to IncomingPacket. The push handler
        // passes on whatever handleIncomingCall returns.
        streamClient.onPacketReceived.addHandler(packet ->  onPacketReceived((IncomingPacket) packet));
        messageHandler.addPushMessageHandler(packet ->  handleIncomingCall(packet));
    }

    /**
     * Only iq packets whose from address passes isFromAtropos are treated as replies; everything
     * else on the stream is ignored here.
     */
    final void onPacketReceived(IncomingPacket packet) {
        if (packet.isNamed("iq") && isFromAtropos(packet)) {
            handleResponsePacket(packet);
        }
    }

    /**
     * Returns false in every case, including when the event was fired.
     */
    private boolean handleIncomingCall(IncomingPacket packet) {
        if (isFromAtropos(packet)) {
            if (packet.hasChild("incomingCall")) {
                onIncomingRingoCall.fire(null);
            }
        }

        return false;
    }

    private static boolean isFromAtropos(IPacket packet) {
        if (!packet.hasAttribute("from")) {
            return false;
        }
        String from = packet.getAttribute("from");
        return from != null
            && (from.equals(ADDRESS)
                || from.endsWith("@" + ADDRESS)
                || from.endsWith("." + ADDRESS));
    }

    /**
     * Settles the pending future for the reply's id according to the child that getPacketType
     * finds. A reply whose id is in no map changes nothing, apart from the log line.
     */
    private void handleResponsePacket(IncomingPacket packet) {
        String responsePacketType = getPacketType(packet);
        WiccaLogger.debug(LOG_TAG, responsePacketType + " packet received from Atropos");

        String packetId = packet.getAttribute("id");
        // This entry is removed before the type is known, so any reply with this id, whatever its
        // type, takes the call entry out of the map. For replies to other request kinds the lookup
        // just returns null.
        SettableFuture<CallDetailsResponse> initiateCallRequest = initiateCallRequestMap.remove(packetId);

        switch (responsePacketType) {
            case "callDetails":
                IPacket callDetailsPacket = packet.getChild("callDetails");

                String callId = callDetailsPacket.getAttribute("callId");
                // A missing or non-numeric likelyTimeToExpire makes parseInt throw
                // NumberFormatException out of this handler before the future is set.
                int likelyTimeToExpire = Integer.parseInt(callDetailsPacket.getAttribute("likelyTimeToExpire"));

                CallDetailsResponse callDetailsResponse = new CallDetailsResponse(callId, likelyTimeToExpire);
                if (initiateCallRequest != null) {
                    initiateCallRequest.set(callDetailsResponse);
                }
                break;

            case "LowBalanceException":
                if (initiateCallRequest != null) {
                    initiateCallRequest.setException(new InsufficientBalanceException());
                }
                break;

            case "CallInProgressException":
                if (initiateCallRequest != null) {
                    initiateCallRequest.setException(new CallInProgressException());
                }
                break;

            case "InsufficientRouteInfoException":
                if (initiateCallRequest != null) {
                    initiateCallRequest.setException(new RouteNotSupportedException());
                }
                break;

            case "InsufficientCapacityException":
                if (initiateCallRequest != null) {
                    initiateCallRequest.setException(new InsufficientCapacityException());
                }
                break;

            case "AtroposException":
                if (initiateCallRequest != null) {
                    initiateCallRequest.setException(new AtroposException());
                }
                break;

            case "numberOfCallsResponse":
                SettableFuture<String> getNumberOfCallsRequest =
                        getNumberOfCallsRequestMap.remove(packetId);
                if (getNumberOfCallsRequest != null) {
                    getNumberOfCallsRequest.set(packet.getChild("numberOfCallsResponse")
                                                    .getAttribute(
                                                            "callCount"));
                }
                break;

            // An empty reply says nothing about which request it answers, so its id is looked up
            // in both the callback and the feedback maps, and whichever one holds it is completed
            // with null.
            case "empty":
                SettableFuture<Void> callBackReceived = callBackReceivedRequestMap.remove(packetId);
                if (callBackReceived != null) {
                    callBackReceived.set(null);
                }

                SettableFuture<Void> feedbackFuture = feedbackRequestMap.remove(packetId);
                if (feedbackFuture != null) {
                    feedbackFuture.set(null);
                }
                break;

            case "callHistory":
                SettableFuture<List<CallLog>> callHistoryFuturePair = callHistoryRequestMap.remove(packetId);
                if (callHistoryFuturePair != null) {
                    // The call logs are parsed only when a caller is waiting for this id.
                    List<CallLog> callLogs = PacketParser.parseCallLogs(packet);
                    callHistoryFuturePair.set(callLogs);
                }
                break;
        }
    }

    /**
     * Uses the single-destination constructor, which leaves destinationNumbers null.
     */
    private static InitiateCallRequest buildCallRequest(PhoneNumber callerNumber, PhoneNumber destinationNumber, String callId) {
        return new InitiateCallRequest(callId, new InitiateCallRequest.Number(callerNumber),
            new InitiateCallRequest.Number(destinationNumber));
    }

    private static InitiateCallRequest buildConfCallRequest(PhoneNumber callerNumber, String callId, List<PhoneNumber> destinationNumbers) {
        // Lists.transform returns a lazy view, so each PhoneNumber is wrapped when the list is
        // read, for example while the body is serialized, and not here.
        List<InitiateCallRequest.Number> numbers = Lists.transform(destinationNumbers, new Function<PhoneNumber, InitiateCallRequest.Number>() {
            @Override
            public InitiateCallRequest.Number apply(PhoneNumber phoneNumber) {
                return new InitiateCallRequest.Number(phoneNumber);
            }
        });
        return new InitiateCallRequest(callId, new InitiateCallRequest.Number(callerNumber), numbers);
    }

    /**
     * Checks the children in a fixed order and returns the first match, so a packet with several
     * known children is typed by the earliest one in this chain. A packet with none of them is
     * "other", which no case in handleResponsePacket handles.
     */
    private static String getPacketType(IncomingPacket packet) {
        return packet.hasChild("callDetails") ? "callDetails"
            : packet.hasChild("LowBalanceException") ? "LowBalanceException"
            : packet.hasChild("CallInProgressException") ? "CallInProgressException"
            : packet.hasChild("InsufficientRouteInfoException") ? "InsufficientRouteInfoException"
            : packet.hasChild("callHistory") ? "callHistory"
            : packet.hasChild("numberOfCallsResponse") ? "numberOfCallsResponse"
            : packet.hasChild("InsufficientCapacityException") ? "InsufficientCapacityException"
            : packet.hasChild("AtroposException") ? "AtroposException"
            : packet.hasChild("empty") ? "empty"
            : "other";
    }

    /**
     * Each method returns the whole Response rather than only the body, so handleResponse can read
     * the status code.
     */
    private interface AtroposProteusApi {

        @POST("initiateCall/{guid}/")
        public Observable<Response<CallDetailsResponse>> initiateCall(@Body InitiateCallRequest initiateCallRequest, @Path("guid") String guid);

        @POST("initiateConfCall/{guid}")
        public Observable<Response<CallDetailsResponse>> initiateConfCall(@Body InitiateCallRequest initiateCallRequest, @Path("guid") String guid);

    }

    /**
     * JSON body for both HTTP calls. The constructor that is used decides whether
     * destinationNumber or destinationNumbers is set, and the other one stays null.
     */
    private static class InitiateCallRequest {

        @SerializedName("callId")
        public final String callId;

        @SerializedName("callerNumber")
        public final Number callerNumber;

        @SerializedName("destinationNumber")
        public Number destinationNumber;

        @SerializedName("destinationNumbers")
        public List<Number> destinationNumbers;

        private InitiateCallRequest(String callId, Number callerNumber, Number destinationNumber) {
            this.callId = callId;
            this.callerNumber = callerNumber;
            this.destinationNumber = destinationNumber;
        }

        private InitiateCallRequest(String callId, Number callerNumber, List<Number> destinationNumbers) {
            this.callId = callId;
            this.callerNumber = callerNumber;
            this.destinationNumbers = destinationNumbers;
        }

        /**
         * Serializes one number as an object with a phoneNumber key, holding the value of
         * PhoneNumber.getFullNumber().
         */
        private static class Number {

            @SerializedName("phoneNumber")
            public final String phoneNumber;

            private Number(PhoneNumber phoneNumber) {
                this.phoneNumber = phoneNumber.getFullNumber();
            }

        }

    }

    /**
     * Result of a successful call request. On the HTTP path it is read from the JSON body, where
     * the key likelyTimeToExpire fills expiryTime; on the stream path it is built from the
     * attributes of the callDetails child.
     */
    public static class CallDetailsResponse {

        @SerializedName("callId")
        public final String callId;

        @SerializedName("likelyTimeToExpire")
        public final int expiryTime;

        public CallDetailsResponse(String callId, int expiryTime) {
            this.callId = callId;
            this.expiryTime = expiryTime;
        }

        @Override
        public String toString() {
            return "CallDetailsResponse{" +
                    "callId='" + callId + '\'' +
                    ", expiryTime=" + expiryTime +
                    '}';
        }
    }


}
