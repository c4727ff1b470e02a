package co.dornevex.droid.sipwrapper;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Map;

/**
 * Every operation except sendRinging is asynchronous and reports success or failure through its
 * future.
 */
public interface ISIP {

    ListenableFuture<Void> start();

    /**
     * playSound and stopSound take the sound id that loadSoundFile gives, while the call
     * operations and queries take the string identifier.
     */
    ListenableFuture<Void> playSound(int soundId);

    ListenableFuture<Void> makeCall(final SIPCall sipCall, final Map<String, String> callHeaders);

    ListenableFuture<Void> unregister(SipAccount sipAccount);

    ListenableFuture<Void> registerWithTransport(SipAccount sipAccount, SipTransportType transport);

    ListenableFuture<Void> hangUp(String id);

    ListenableFuture<Void> sendDtmf(String sipCallIdentifier, String digits, boolean playLocally);

    ListenableFuture<Void> setCodecPriorities(Map<Codec, Integer> codecPriorities);

    ListenableFuture<Void> setMuted(boolean isMuted);

    ListenableFuture<Void> hangUpAllCalls();

    ListenableFuture<Void> stopSound(int soundId);

    ListenableFuture<Void> answerCall(String sipCallIdentifier);

    ListenableFuture<Integer> loadSoundFile(String soundFilePath);

    ListenableFuture<TransportEndpointAddress> getRemoteRtpAddress(String sipCallIdentifier);

    ListenableFuture<TransportEndpointAddress> getRemoteRtcpAddress(String sipCallIdentifier);

    /**
     * Synchronous, and returns nothing to show whether the identifier was known.
     */
    void sendRinging(String uniqueCallIdentifier);

}
