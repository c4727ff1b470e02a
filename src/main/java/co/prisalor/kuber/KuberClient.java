/*
 * Sends request packets to the kuber service over a StreamClient and routes its iq replies back to
 * the caller. Each request method builds a packet, stores the caller's callback or future under
 * the packet's id, then sends it. Replies from the stream or from push messages go through
 * handleIqPacket, which picks a handler by the packet's child element. Handlers parse the values,
 * then remove and call the entry for the reply's id, so each request is answered at most once.
 * Balance replies with no waiting callback, and top-up amount changes, are fired as events
 * instead.
 */
package co.prisalor.kuber;

import co.prisalor.config.AppConfig;
import co.prisalor.kuber.callbacks.AutoTopUpStateCallback;
import co.prisalor.kuber.callbacks.BalanceReceivedCallback;
import co.prisalor.kuber.callbacks.ConversionRateReceivedCallback;
import co.prisalor.kuber.callbacks.InitialCreditCallback;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.push.MessageHandler;
import co.prisalor.utils.event.Event;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import to.talk.doorProxy.protocol.DoorContract;
import to.talk.stream.StreamClient;
import to.talk.stream.packets.serverProxy.IPacket;
import to.talk.stream.packets.serverProxy.IncomingPacket;
import to.talk.stream.packets.serverProxy.OutgoingPacket;

public class KuberClient {
    /**
     * A reply counts as coming from kuber when its from attribute ends with this; the domain comes
     * from the app.domain property.
     */
    public static final String ADDRESS = "kuber." + AppConfig.getProperty("app.domain");
    private final static String LOG_TAG = KuberClient.class.getSimpleName();

    /**
     * These maps are synchronized; requests and replies may run on different
     * threads.
     */
    private final Map<String, InitialCreditCallback> initialCreditRequestCallbackMap = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, BalanceReceivedCallback> balanceReceivedCallbackMap = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, ConversionRateReceivedCallback> conversionRateReceivedCallbackMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Shared by requestAutoTopUpState and updateAutoTopUpState, so both receive their answer
     * through handleAutoTopUpStatus.
     */
    private final Map<String, AutoTopUpStateCallback> autoTopUpStateCallbackMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Entries are removed when the matching reply arrives.
     */
    private final Map<String, SettableFuture<Boolean>> kuberUserDetailsCallbackMap
            = Collections.synchronizedMap(new HashMap<>());

    /**
     * Fired with the available balance when a balance reply matches no pending request id.
     */
    public final Event<Float> balanceNotificationEvent = new Event<>("BalanceNotification");
    /**
     * Fired with the text of a change-auto-top-up-amount packet's body child; no request id is
     * involved.
     */
    public final Event<String> changeAutoTopUpAmountEvent = new Event<>("ChangeAutoTopUp");

    private final StreamClient client;
    private final MessageHandler messageHandler;

    public KuberClient(StreamClient client,
    				   MessageHandler messageHandler) {
        this.client = client;
        this.messageHandler = messageHandler;
        // Handlers are registered in the constructor, so replies are routed as soon as the client
        // exists.
        registerHandlers();
    }

    public void requestInitialCredit(String contactGuid, String streamId, String isoCode,
                                     InitialCreditCallback callback) {
        OutgoingPacket packet = KuberPacketMaker.createInitialCreditPacket(contactGuid, isoCode);
        String packetId = packet.getPacket().getAttribute("id");
        // The callback is stored before the packet is sent, so a reply that arrives quickly still
        // finds it; the other request methods follow the same order.
        initialCreditRequestCallbackMap.put(packetId, callback);
        sendPacket(streamId, packet);
    }

    public void requestConversionRate(String contactGuid, String streamId, String baseCurrency,
                                      String convertToCurrency, ConversionRateReceivedCallback callback) {
        WiccaLogger.debug(LOG_TAG, "Getting conversion rate - fromCurrency = " + baseCurrency + "| toCurrency = " + convertToCurrency);
        OutgoingPacket packet =
        		KuberPacketMaker.createConversionRatePacket(contactGuid, baseCurrency,
                convertToCurrency);
        String packetId = packet.getPacket().getAttribute("id");
        conversionRateReceivedCallbackMap.put(packetId, callback);
        sendPacket(streamId, packet);
    }

    public void requestBalance(String contactGuid, String streamId,  String baseCurrency,
                               BalanceReceivedCallback callback) {
        OutgoingPacket packet = KuberPacketMaker.createBalancePacket(contactGuid, baseCurrency);
        String packetId = packet.getPacket().getAttribute("id");
        balanceReceivedCallbackMap.put(packetId, callback);
        sendPacket(streamId, packet);
    }

    public void requestAutoTopUpState(String contactGuid, String streamId,
                                      AutoTopUpStateCallback callback) {
        WiccaLogger.debug(LOG_TAG, "Getting auto top-up state");
        OutgoingPacket packet = KuberPacketMaker.createAutoTopUpStatusPacket(contactGuid);
        String packetId = packet.getPacket().getAttribute("id");
        autoTopUpStateCallbackMap.put(packetId, callback);
        sendPacket(streamId, packet);
    }

    public void updateAutoTopUpState(String contactGuid, String streamId,
                                     boolean enabled, AutoTopUpStateCallback callback) {
        WiccaLogger.debug(LOG_TAG, "Updating auto top-up state:" + enabled);
        OutgoingPacket packet = KuberPacketMaker.createUpdateAutoTopUpPacket(contactGuid, enabled);
        String packetId = packet.getPacket().getAttribute("id");
        autoTopUpStateCallbackMap.put(packetId, callback);
        sendPacket(streamId, packet);
    }

	/**
	 * Completes the returned future with the profile's isPaidUser flag. Nothing here sets a
	 * timeout, so the future stays pending until a matching reply arrives.
	 */
	public ListenableFuture<Boolean> requestUserDetails(String contactGuid, String streamId) {
		WiccaLogger.debug(LOG_TAG, "Getting user details on kuber");
		SettableFuture<Boolean> future = SettableFuture.create();
		OutgoingPacket packet = KuberPacketMaker.createUserProfilePacket(contactGuid);
		String packetId = packet.getPacket().getAttribute("id");
		kuberUserDetailsCallbackMap.put(packetId, future);
		sendPacket(streamId, packet);
		return future;
	}

    private void sendPacket(String streamId, OutgoingPacket packet) {
        // Every kuber request goes out as an OMS_PACKET on the given stream.
        client.sendTypedPacket(streamId, packet, DoorContract.Type.OMS_PACKET);
    }

    private void registerHandlers() {
        // Handles packets from both the stream and push messages; a reply may arrive by either
        // route, and the first copy takes its callback off the map, so a second one is ignored.
        client.onPacketReceived.addHandler(packet -> handlePacket(packet));
		// handleIqPacket's boolean result, true only for a recognized kuber packet, is handed back
		// to the push message handler.
		messageHandler.addPushMessageHandler(this::handleIqPacket);
    }

    /**
     * Stream packets reach handleIqPacket only when named iq, and its boolean result is dropped
     * here.
     */
    final void handlePacket(IncomingPacket packet) {
        if (packet.isNamed("iq")) {
            handleIqPacket(packet);
        }
    }

    /**
     * Returns false for packets not from kuber, and for those getPacketType calls "other", since
     * no case matches.
     */
    private boolean handleIqPacket(IncomingPacket packet) {
        if (isFromKuber(packet)) {
            String type = getPacketType(packet);
            WiccaLogger.debug(LOG_TAG, type + " packet received from Kuber");
            switch (type) {
                case "conversionRate":
                    handleConversionRate(packet);
                    return true;
                case "balance":
                    handleBalance(packet);
                    return true;
                case "autoTopUpStatus":
                    handleAutoTopUpStatus(packet);
                    return true;
                case "kuberUserProfile":
                    handleUserProfile(packet);
                    return true;
                case "getInitialCreditAmountResponse":
                    handleInitialCreditResponse(packet);
                    return true;
                case "change-auto-top-up-amount":
                    handleChangeAutoTopUpAmount(packet);
                    return true;
            }
        }
        return false;
    }

    private void handleInitialCreditResponse(IncomingPacket packet) {
        String packetId = packet.getAttribute("id");
        // The amount is parsed before the id lookup, so a reply is parsed even when no callback
        // waits; for example, "12.5" gives 12.5f.
        float initialDepositInMinutes = Float.parseFloat(packet
                .getChild("getInitialCreditAmountResponse")
                .getAttribute("amount"));
        InitialCreditCallback callback = initialCreditRequestCallbackMap.remove(packetId);
        // A reply with an unknown id is ignored. The entry is removed once handled.
        if (callback != null) {
            callback.onInitialCreditReceived(initialDepositInMinutes);
        }
    }

    private void handleChangeAutoTopUpAmount(IncomingPacket packet) {
        // Reads only the body child's text; the packet's id is not checked.
        String body = packet.getChild("body").getText();
        changeAutoTopUpAmountEvent.fire(body);
    }

    private void handleBalance(IncomingPacket packet) {
        IPacket balancePacket = packet.getChild("balance");
        String packetId = packet.getAttribute("id");
        float balanceAvailable = Float.parseFloat(balancePacket.getAttribute("availableBalance"));
        WiccaLogger.debug(LOG_TAG, "Current user balance received: " + balanceAvailable);
        // A reply matching a pending request goes only to that callback. Any other balance reply,
        // such as one whose id was already answered, is fired on balanceNotificationEvent.
        final BalanceReceivedCallback callback = balanceReceivedCallbackMap.remove(packetId);
        if (callback != null) {
            callback.onBalanceReceived(balanceAvailable);
        } else {
            this.balanceNotificationEvent.fire(balanceAvailable);
        }
    }

    private void handleConversionRate(IncomingPacket packet) {
        IPacket conversionRatePacket = packet.getChild("conversionRate");
        String packetId = packet.getAttribute("id");
        String fromCurrency = conversionRatePacket.getAttribute("fromCurrency");
        String toCurrency = conversionRatePacket.getAttribute("toCurrency");
        float conversionRate = Float.parseFloat(conversionRatePacket.getAttribute("rate"));
        final ConversionRateReceivedCallback callback = conversionRateReceivedCallbackMap.remove(packetId);
        // A conversion rate reply whose id was never requested is ignored.
        if (callback != null) {
            callback.onConversionRateReceived(fromCurrency, toCurrency, conversionRate);
        }
    }

    private void handleAutoTopUpStatus(IncomingPacket packet) {
        IPacket autoTopUpPacket = packet.getChild("autoTopUpStatus");
        String packetId = packet.getAttribute("id");
        // enabled and anyCreditCardSaved default to "false" when absent, and Boolean.parseBoolean
        // reads any text other than "true" (in any case) as false; autoTopUpAmount has no default.
        String enabled = autoTopUpPacket.getAttributeOrDefault("enabled", "false");
        String anyCreditCardSaved = autoTopUpPacket.getAttributeOrDefault("anyCreditCardSaved", "false");
        String autoTopUpAmount = autoTopUpPacket.getAttribute("autoTopUpAmount");

        boolean isTopUpEnabled = Boolean.parseBoolean(enabled);
        boolean creditCardSaved = Boolean.parseBoolean(anyCreditCardSaved);
        float autoTopUpAmountInCurrency = Float.parseFloat(autoTopUpAmount);

        // Removes the entry, so a second reply with the same id is ignored.
        AutoTopUpStateCallback callback = autoTopUpStateCallbackMap.remove(packetId);
        if (callback != null) {
            callback.onStateReceived(isTopUpEnabled, creditCardSaved, autoTopUpAmountInCurrency);
        }
    }

	private void handleUserProfile(IncomingPacket packet) {
		IPacket kuberUserProfile = packet.getChild("kuberUserProfile");
		String packetId = packet.getAttribute("id");
		boolean isPaidUser = Boolean.parseBoolean(kuberUserProfile.getAttribute("isPaidUser"));
		SettableFuture<Boolean> future = kuberUserDetailsCallbackMap.remove(packetId);
		// A reply with no pending future is dropped. isPaidUser is parsed the same way, so a
		// missing or non-"true" value gives false.
		if (future != null) future.set(isPaidUser);
	}

    private static String getPacketType(IncomingPacket packet) {
		// Checks children in a fixed order and returns the first match, so a packet with both
		// balance and conversionRate children is treated as conversionRate. A packet with none of
		// these yields "other".
		return packet.hasChild("conversionRate") ? "conversionRate" :
			packet.hasChild("balance") ? "balance" :
			packet.hasChild("autoTopUpStatus") ? "autoTopUpStatus" :
			packet.hasChild("kuberUserProfile") ? "kuberUserProfile" :
			packet.hasChild("change-auto-top-up-amount") ? "change-auto-top-up-amount" :
			packet.hasChild("getInitialCreditAmountResponse") ? "getInitialCreditAmountResponse" :
				"other";
    }

    private static boolean isFromKuber(IPacket packet) {
        // A packet without a from attribute is never treated as kuber's; a from value of the form
        // guid@ADDRESS passes the endsWith test.
        return packet.hasAttribute("from") &&
                packet.getAttribute("from").endsWith(ADDRESS);
    }
}
