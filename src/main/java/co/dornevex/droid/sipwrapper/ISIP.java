package co.dornevex.droid.sipwrapper;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Map;

/**
 * Every operation except releaseCall is asynchronous and reports success or failure through its
 * future.
 */
public interface ISIP {

    ListenableFuture<Void> start();

    /**
     * answerCall and hangUp take a numeric call id, while cancelCall and the queries take the
     * string identifier.
     */
    ListenableFuture<Void> answerCall(int callId);

    ListenableFuture<Void> makeCall(final SIPCall sipCall, final Map<String, String> callHeaders);

    ListenableFuture<Void> register(SipAccount sipAccount);

    ListenableFuture<Void> registerWithTransport(SipAccount sipAccount, SipTransportType transport);

    ListenableFuture<Void> unregister(String id);

    ListenableFuture<Void> sendMessage(String to, String message, boolean isTypingMessage);

    ListenableFuture<Void> setCodecPriorities(Map<Codec, Integer> codecPriorities);

    ListenableFuture<Void> setMuted(boolean isMuted);

    ListenableFuture<Void> stop();

    ListenableFuture<Void> hangUp(int callId);

    ListenableFuture<Void> cancelCall(String sipCallIdentifier);

    ListenableFuture<Integer> getCallDuration(String sipCallIdentifier);

    ListenableFuture<TransportEndpointAddress> getLocalAddress(String sipCallIdentifier);

    ListenableFuture<TransportEndpointAddress> getRemoteAddress(String sipCallIdentifier);

    /**
     * Synchronous, and returns nothing to show whether the identifier was known.
     */
    void releaseCall(String uniqueCallIdentifier);

}
