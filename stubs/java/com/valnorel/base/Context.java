// Stand-in for the native engine SDK's user context base (com.valnorel.base.Context), which is not
// served: the callbacks com.valnorel.impl.UserContext overrides, empty here, and addUser, which
// hands out user ids in turn.
package com.valnorel.base;

import com.valnorel.common.definition.ActivationStatus;
import com.valnorel.common.definition.AudioCodec;
import com.valnorel.common.definition.CallChannel;
import com.valnorel.common.definition.CallDirection;
import com.valnorel.common.definition.CallSecurityLevel;
import com.valnorel.common.definition.ContactState;
import com.valnorel.common.definition.DtmfCode;
import com.valnorel.common.definition.Libresult;
import com.valnorel.common.definition.NetworkQualityLevel;
import com.valnorel.common.definition.NetworkType;
import com.valnorel.common.definition.PeerState;
import com.valnorel.common.definition.ProtoType;
import com.valnorel.common.definition.RejectionType;
import com.valnorel.common.definition.ZRTPAuthTag;
import com.valnorel.common.definition.ZRTPCipherAlgorithm;
import com.valnorel.common.definition.ZRTPHashAlgorithm;
import com.valnorel.common.definition.ZRTPKeyAgreement;
import com.valnorel.common.definition.ZRTPSASEncoding;

import java.util.Map;

public class Context {
    private int lastUserId;

    public void setStunId(int stunId) {
    }

    public int addUser(ProtoType protoType, String aor, String passwd, String realm, String transport, String uname, String disPlayName) {
        return ++lastUserId;
    }

    public void setDetailedError(int userId, int statusCode, String status, String content, int causeCode, String reason) {
    }

    public void onRecordingFinished(int recordingId) {
    }

    public void onUserRegistered(int userId, String aor, int expires, int droppedSipOutbounds) {
    }

    public void onUserUnregistered(int userId) {
    }

    public void onUserRegistrationFailure(int userId, int errorCode, int causeCode) {
    }

    public void onUserRegistrationRetrying(int userId, int errorCode, int retryInterval) {
    }

    public void onMessagesWaiting(int userId, int has_message_waiting, int new_voice_message_count, int old_voice_message_count, int new_urgent_voice_message_count, int old_urgent_voice_message_count, String message) {
    }

    public void onCallCreate(int userId, int callId, String peer) {
    }

    public void onCallCreated(int userId, int callId, String peer, String uri, String statusText, String extInfo, int overlapDialing) {
    }

    public void onCallAccepted(int callId, AudioCodec codec, CallDirection callDirection) {
    }

    public void onCallEarlyMedia(int callId, AudioCodec codec) {
    }

    public void onCallCodecNegotiated(int callId, AudioCodec codec) {
    }

    public void onCallRinging(int callId) {
    }

    public void onCallRejected(int callId, int causeCode) {
    }

    public void onCallHold(int callId) {
    }

    public void onCallUnhold(int callId) {
    }

    public void onCallHangup(int callId, int causeCode) {
    }

    public void onCallTransferStarted(int callId, String str1, String str2, String str3) {
    }

    public void onCallTransferSucceeded(int callId) {
    }

    public void onCallTransferFailure(int callId, int causeCode) {
    }

    public void onCallRecvDTMF(int callId, DtmfCode dtmfCode) {
    }

    public void onCallDTMFResult(int callId, int causeCode) {
    }

    public void onCallCodecChanged(int callId, AudioCodec codec) {
    }

    public void onCallFailure(int callId, int causeCode) {
    }

    public void onUnknownCall(int userId, String peer, String stateText, String toText, String event) {
    }

    public void onCallRecvURL(int callId, String url) {
    }

    public void onCallRecvText(int callId, String text) {
    }

    public void onCallRedirected(int callId, String str1, String str2, String str3) {
    }

    public void onCallReplace(int callId, int originalCallId, int newCallId, String code, String text, String whatever) {
    }

    public void onExternalAudioRequested() {
    }

    public void setSamplesOut(short[] samples) {
    }

    public void onStunNetworkDiscovered(int stunUserId, NetworkType networkType) {
    }

    public void onStunPortReady(int stunId, String localIP, int newLocalRTPPort) {
    }

    public void onPlaybackFinished(int playbackId) {
    }

    public void onSoundLoadCompleted(int soundId, Libresult result, int causeCode) {
    }

    public void onActivationCompleted(ActivationStatus status, String reason, String defaultAORID, String outProxyAOR, String proxyAuhtAOR, String voipProxyID, String wsProxyID) {
    }

    public void onCallPeerInfo(int callId, String peerNumber, String peerName, String photoURL) {
    }

    public void onContactStatus(int userId, int statusId, ContactState state, String sipStatus) {
    }

    public void onContactTerminated(int userId, int statusId, RejectionType rejectionType, String sipStatus) {
    }

    public void onContactRetrying(int userId, int statusId) {
    }

    public void onMessageReceived(int userId, int messageId, String text, String from, String to, int statusCode, byte[] pidf) {
    }

    public void onMessageSent(int userId, int messageId, int statusCode, int sendState, byte[] pidf) {
    }

    public void onMessageFailed(int userId, int messageId, int statusCode, int causeCode, byte[] pidf, int sendState) {
    }

    public void onContactIsComposing(int userId, int statusId, String statusText, String contentType, boolean is_composing, String from, String to) {
    }

    public void onCallNetworkQualityLevel(int callId, CallChannel channel, NetworkQualityLevel level) {
    }

    public void onCallNetworkStatistics(int callNumber, CallChannel channel, long packetLost, long packetSent, long bytesSent, long packetRecv, long packetLostRecv, long bytesRecv, long packetLostPercent, long packetLostRecvPercent, long fractionalLostRecv, long dups, int jitter, int rtt) {
    }

    public void onSipCallHeaderFields(int callId, Map<String, String[]> headerFields) {
    }

    public void onSipUserHeaderFields(int userId, Map<String, String[]> headerFields) {
    }

    public void removeUser(int arg0) {
    }

    public void onVideoStarted(int callnumber, long handle1, int handle2) {
    }

    public void onVideoStopped(int callnumber, long indexout) {
    }

    public void onVideoFormatSelected(int callnumber, int outwidth, int outheight, int outfps, float outbitrate) {
    }

    public void onVideoOffered(int callnumber) {
    }

    public void onSecureCertError(int callnumber, String fingerprint, String issuername, String issuerorg, String issuerorgunit, String issuercountry, String issueremail, byte[] certhash) {
    }

    public void onVideoFrameIYUVCbk(int callnumber, long indexin, int width, int height, byte[] yuv, byte[] u, byte[] v, int rotation, int yhstride, int ustride) {
    }

    public void onCallZrtpFailed(int callid, int sipstatuscode) {
    }

    public void onCallZrtpSuccess(int callid, String sas, boolean sasverified, boolean alsohashverified, boolean peersupportspreshared, ZRTPSASEncoding sasencoding, String sipstatustext, ZRTPHashAlgorithm algorithmUsed, ZRTPCipherAlgorithm cipherUsed, ZRTPAuthTag authTag, ZRTPKeyAgreement keyAgreement) {
    }

    public void onCallSecurityLevel(int callId, CallChannel channel, CallSecurityLevel level) {
    }

    public void onCallZrtpSecondaryError(int callid, CallChannel channel, int sipstatuscode) {
    }

    public void onPublicationSucceeded(int userId) {
    }

    public void onPublicationRetrying(int userId) {
    }

    public void onPublicationFailed(int userId) {
    }

    public void onSubscriptionRequest(int statusId, int statusType, String peerDisplayName, String peerPhoneNumber, String peerSipUri) {
    }

    public void onSubscriptionTerminated(int statusId, int statusType, String reason) {
    }

    public void onCallLeftConference(int arg0, int arg1) {
    }

    public void onPeerDialogAdded(int arg0, int arg1, String arg2, int arg3) {
    }

    public void onPeerDialogChanged(int arg0, PeerState arg1) {
    }

    public void onPeerDialogRemoved(int arg0, int arg1, int arg2) {
    }

    public void onLatencyTestCompleted(Libresult arg0, int arg1, int arg2, int status) {
    }

    public void onUserSipOutboundMissing(int userId) {
    }

    public void onCallHoldCompleted(int arg0, Libresult arg1) {
    }

    public void onCallUnholdCompleted(int arg0, Libresult arg1) {
    }

    public void onCallRefreshCompleted(int arg0, Libresult arg1) {
    }

    public void onCallRemoteNetworkStatistics(int callId, int mosScore, long totalPacketsLost, int averageJitter, int averageRtt) {
    }

    public void onExternalLog(int level, String logClass, int arg2, String message) {
    }
}
