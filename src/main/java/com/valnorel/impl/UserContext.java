/*
 * Receives callbacks from the SIP engine through the Context base class and turns the few it
 * handles into events for ZListenerManager. Call creation, ringing and acceptance become
 * CallStateChangeEvents, and so do rejection, hangup and failure. Quality levels become
 * NetworkRatingEvents, and statistics become RTCP stat objects. Engine call numbers are translated
 * through ZCallManager, whose mapping for a call is made in onCallCreate, so that callback has to
 * come before the others for the same call. Engine log lines passing through onExternalLog are
 * also parsed for the remote RTP and RTCP addresses, which are reported against the call held in
 * _activeCallId.
 */
package com.valnorel.impl;

import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;
import co.dornevex.droid.sipwrapper.CallState;
import co.dornevex.droid.sipwrapper.TransportEndpointAddress;
import co.dornevex.droid.sipwrapper.events.CallStateChangeEvent;
import co.dornevex.droid.sipwrapper.events.NetworkRating;
import co.dornevex.droid.sipwrapper.events.NetworkRatingEvent;
import co.dornevex.droid.sipwrapper.stat.ClientRtcpStat;
import co.dornevex.droid.sipwrapper.stat.ReceiverRtcpStat;

import com.valnorel.base.Context;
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

public class UserContext extends Context {
    private final ZCallManager _callManager;
    private final ZListenerManager _listenerManager;
    /**
     * Starts at -1 and is what getStunId returns; setStunId ignores its argument and no other code
     * here writes this private field, so the value stays -1.
     */
    private int _stunId = -1;
    private final ILogger _logger;
    /**
     * Remote RTCP port for the current call, null while none is known. It is set from a DialogSet
     * log line, or else from the first RTP address as its port plus one.
     */
    private Integer _rtcpPort = null;
    /**
     * Unique id of the call most recently created, set in onCallCreate and cleared by
     * postDisconnectEvent. The RTP and RTCP addresses parsed from logs are reported against it, so
     * between calls they go out with a null id.
     */
    private String _activeCallId = null;

    /**
     * Both managers come from outside and are shared; this context only reads and updates them and
     * creates its own logger named after the class.
     */
    public UserContext(final ZCallManager callManager, final ZListenerManager listenerManager) {

        _logger = LogFactoryWrapper.getLogger(UserContext.class.getSimpleName());

        _callManager = callManager;
        _listenerManager = listenerManager;

        _logger.log(LOG_LEVEL.DEBUG, "creating user context");
    }

    public void initCodecs() {
        return;
    }

    public int getStunId() {
        return _stunId;
    }

    @Override
    public void setStunId(final int stunId) {
    }

    @Override
    public int addUser(final ProtoType protoType, final String aor,
            final String passwd, final String realm, final String transport,
            final String uname, final String disPlayName) {
        return super.addUser(protoType, aor, passwd, realm, transport, uname, disPlayName);
    }

    @Override
    public void setDetailedError(final int userId, final int statusCode,
            final String status, final String content, final int causeCode,
            final String reason)
    {
        _logger.log(LOG_LEVEL.DEBUG, "set detailed error");
    }

    @Override
    public void onRecordingFinished(final int recordingId) {
    }

    @Override
    public void onUserRegistered(final int userId, final String aor,
            final int expires, final int droppedSipOutbounds) {
        _logger.log(LOG_LEVEL.DEBUG, "on user registered");
    }

    @Override
    public void onUserUnregistered(final int userId) {
    }

    @Override
    public void onUserRegistrationFailure(final int userId,
            final int errorCode, final int causeCode) {
    }

    @Override
    public void onUserRegistrationRetrying(final int userId,
            final int errorCode, final int retryInterval) {
    }

    @Override
    public void onMessagesWaiting(final int userId, final int has_message_waiting,
            final int new_voice_message_count,
            final int old_voice_message_count,
            final int new_urgent_voice_message_count,
            final int old_urgent_voice_message_count,
            final String message)
    {
    }

    /**
     * Has to be the first callback for a new engine call, because it binds the engine's numeric
     * callId to the oldest pending unique id in ZCallManager. Every later getUniqueCallId for this
     * callId, here and in the other callbacks, depends on that binding.
     */
    @Override
    public void onCallCreate(final int userId, final int callId, final String peer) {
        _logger.logFormatted(LOG_LEVEL.DEBUG, "Call create for userId: {}, callId: {}, peer: {}", userId, callId, peer);

        // Binding happens before the lookup on the next line, which would otherwise return null.
        // If no request is pending, ZCallManager's remove(0) throws, and no event is sent and
        // _activeCallId is left unchanged.
        _callManager.onCallIdCreated(callId);

        _activeCallId = _callManager.getUniqueCallId(callId);

        final CallStateChangeEvent event = new CallStateChangeEvent(_activeCallId, CallState.CONNECTING);
        _listenerManager.onCallChangeEvent(event);

        // reset the rtcp port for the new call
        _rtcpPort = null;
    }

    /**
     * Does nothing; the id binding and the CONNECTING event are done in onCallCreate.
     */
    @Override
    public void onCallCreated(final int userId, final int callId,
            final String peer, final String uri,
            final String statusText, final String extInfo,
            final int overlapDialing)
    {
    }

    /**
     * Sends CONFIRMED under the unique id; the codec and direction are only logged.
     */
    @Override
    public void onCallAccepted(final int callId, final AudioCodec codec,
            final CallDirection callDirection)
    {

        _logger.logFormatted(LOG_LEVEL.DEBUG, "Call accepted for callId: {} codec: {} callDirection: {}", callId, codec,
                callDirection);

        final String uniqueCallId = _callManager.getUniqueCallId(callId);

        final CallStateChangeEvent event = new CallStateChangeEvent(uniqueCallId, CallState.CONFIRMED);
        _listenerManager.onCallChangeEvent(event);
    }

    @Override
    public void onCallEarlyMedia(final int callId, final AudioCodec codec) {
        _logger.logFormatted(LOG_LEVEL.DEBUG, "Early media received for callId: {}, new Codec: {}", callId, codec);
    }

    @Override
    public void onCallCodecNegotiated(final int callId, final AudioCodec codec) {
        _logger.logFormatted(LOG_LEVEL.DEBUG, "Codec negotiated for callId: {}, new Codec: {}", callId, codec);
    }

    @Override
    public void onCallRinging(final int callId) {
        _logger.logFormatted(LOG_LEVEL.DEBUG, "Call ringing for callId: {}", callId);
        final String uniqueCallId = _callManager.getUniqueCallId(callId);

        final CallStateChangeEvent event = new CallStateChangeEvent(uniqueCallId, CallState.RINGING);
        _listenerManager.onCallChangeEvent(event);
    }

    /**
     * onCallRejected, onCallHangup and onCallFailure all end in postDisconnectEvent, and their
     * causeCode is only logged.
     */
    @Override
    public void onCallRejected(final int callId, final int causeCode) {
        _logger.logFormatted(LOG_LEVEL.DEBUG, "Call rejected for callId: {} with causeCode: {}", callId, causeCode);
        postDisconnectEvent(callId);
    }

    @Override
    public void onCallHold(final int callId) {
    }

    @Override
    public void onCallUnhold(final int callId) {
    }

    @Override
    public void onCallHangup(final int callId, final int causeCode) {
        _logger.logFormatted(LOG_LEVEL.DEBUG, "Call hanged up for callId: {} with causeCode: {}", callId, causeCode);
        postDisconnectEvent(callId);
    }

    /**
     * Common end of a call for rejection, hangup and failure: sends DISCONNECTED with the unique
     * id, then clears _activeCallId. The ZCallManager binding is not removed here, so
     * getUniqueCallId still resolves this callId afterwards.
     */
    private void postDisconnectEvent(final int callId) {
        final String uniqueCallId = _callManager.getUniqueCallId(callId);

        final CallStateChangeEvent event = new CallStateChangeEvent(uniqueCallId, CallState.DISCONNECTED);
        _listenerManager.onCallChangeEvent(event);

        // From here until the next onCallCreate, addresses found in the engine logs are reported
        // with a null call id.
        _activeCallId = null;
    }

    @Override
    public void onCallTransferStarted(final int callId, final String str1,
            final String str2, final String str3)
    {
    }

    @Override
    public void onCallTransferSucceeded(final int callId) {
    }

    @Override
    public void onCallTransferFailure(final int callId, final int causeCode) {
    }

    @Override
    public void onCallRecvDTMF(final int callId, final DtmfCode dtmfCode) {
    }

    @Override
    public void onCallDTMFResult(final int callId, final int causeCode) {
    }

    @Override
    public void onCallCodecChanged(final int callId, final AudioCodec codec) {
        _logger.logFormatted(LOG_LEVEL.DEBUG, "Call codec changed for callId:{}, new codec: {}", callId, codec);
    }

    @Override
    public void onCallFailure(final int callId, final int causeCode) {
        _logger.logFormatted(LOG_LEVEL.DEBUG, "Call failed for callId: {} with causeCode: {}", callId, causeCode);
        postDisconnectEvent(callId);
    }

    @Override
    public void onUnknownCall(final int userId, final String peer,
            final String stateText, final String toText,
            final String event)
    {
    }

    @Override
    public void onCallRecvURL(final int callId, final String url) {
    }

    @Override
    public void onCallRecvText(final int callId, final String text) {
    }

    @Override
    public void onCallRedirected(final int callId, final String str1,
            final String str2, final String str3)
    {
    }

    @Override
    public void onCallReplace(final int callId, final int originalCallId,
            final int newCallId, final String code,
            final String text, final String whatever)
    {
    }

    @Override
    public void onExternalAudioRequested() {
    }

    @Override
    public void setSamplesOut(final short[] samples) {
    }

    @Override
    public void onStunNetworkDiscovered(final int stunUserId, final NetworkType networkType) {
    }

    @Override
    public void onStunPortReady(final int stunId, final String localIP,
            final int newLocalRTPPort)
    {
    }

    @Override
    public void onPlaybackFinished(final int playbackId) {
    }

    @Override
    public void onSoundLoadCompleted(final int soundId, final Libresult result,
            final int causeCode)
    {
        _logger.logFormatted(LOG_LEVEL.DEBUG, "Sound load completed, soundId: {}, result: {}, causeCode: {}",
                soundId, result.name(), causeCode);
    }

    @Override
    public void onActivationCompleted(final ActivationStatus status,
            final String reason, final String defaultAORID,
            final String outProxyAOR, final String proxyAuhtAOR,
            final String voipProxyID, final String wsProxyID)
    {
        _logger.logFormatted(LOG_LEVEL.DEBUG, "Activation completed, status: {}, reason: {}",
                status.name(), reason);
    }

    @Override
    public void onCallPeerInfo(final int callId, final String peerNumber,
            final String peerName, final String photoURL)
    {
    }

    @Override
    public void onContactStatus(final int userId, final int statusId,
            final ContactState state, final String sipStatus)
    {
    }

    @Override
    public void onContactTerminated(final int userId, final int statusId,
            final RejectionType rejectionType, final String sipStatus)
    {
    }

    @Override
    public void onContactRetrying(final int userId, final int statusId) {
    }

    @Override
    public void onMessageReceived(final int userId, final int messageId,
            final String text, final String from, final String to,
            final int statusCode, final byte[] pidf)
    {
    }

    @Override
    public void onMessageSent(final int userId, final int messageId,
            final int statusCode, final int sendState, final byte[] pidf)
    {
    }

    @Override
    public void onMessageFailed(final int userId, final int messageId,
            final int statusCode, final int causeCode, final byte[] pidf,
            final int sendState)
    {
    }

    @Override
    public void onContactIsComposing(final int userId, final int statusId,
            final String statusText, final String contentType, final boolean is_composing,
            final String from, final String to)
    {
    }

    /**
     * The channel is not looked at; each level reported for the call becomes one
     * NetworkRatingEvent under its unique id.
     */
    @Override
    public void onCallNetworkQualityLevel(final int callId,
            final CallChannel channel, final NetworkQualityLevel level)
    {
        _logger.logFormatted(LOG_LEVEL.DEBUG, "Call network quality level: {}", level);
        
        final String uniqueCallId = _callManager.getUniqueCallId(callId);

        final NetworkRatingEvent event = new NetworkRatingEvent(uniqueCallId, getLevel(level));
        _listenerManager.onNetworkRating(event);

    }

    /**
     * Maps the five engine quality levels one to one onto NetworkRating, for example
     * E_NET_QUALITY_NONE to NO_NETWORK; any other constant falls to UNKNOWN. A null level makes
     * the enum switch throw NullPointerException.
     */
    private NetworkRating getLevel(final NetworkQualityLevel level) {
        NetworkRating rating;
        switch (level) {
            case E_NET_QUALITY_VERY_BAD:
                rating = NetworkRating.VERY_BAD;
                break;
            case E_NET_QUALITY_BAD:
                rating = NetworkRating.BAD;
                break;
            case E_NET_QUALITY_NORMAL:
                rating = NetworkRating.NORMAL;
                break;
            case E_NET_QUALITY_PERFECT:
                rating = NetworkRating.PERFECT;
                break;
            case E_NET_QUALITY_NONE:
                rating = NetworkRating.NO_NETWORK;
                break;
            default:
                rating = NetworkRating.UNKNOWN;
        }
        return rating;
    }

    /**
     * Builds a ClientRtcpStat keyed by the SIP Call-ID from ZCallManager rather than the unique
     * id. Before a Call-ID header has been seen for the call, getSIPCallId gives the decimal
     * callNumber, so callNumber 7 is sent as "7".
     */
    @Override
    public void onCallNetworkStatistics(final int callNumber, final CallChannel channel,
            final long packetLost, final long packetSent, final long bytesSent,
            final long packetRecv, final long packetLostRecv,
            final long bytesRecv, final long packetLostPercent,
            final long packetLostRecvPercent, final long fractionalLostRecv,
            final long dups, final int jitter, final int rtt)
    {

        final String sipCallId = _callManager.getSIPCallId(callNumber);
        // True only for the audio channel; any other channel is sent as not audio.
        final boolean isCallGettingAudio = channel.equals(CallChannel.E_CHANNEL_AUDIO);
        // The receive loss percentage is multiplied by ten before it is passed, so 3 goes in as
        // 30; the null and 0 arguments are fixed values.
        final ClientRtcpStat stat = new ClientRtcpStat(sipCallId, isCallGettingAudio, null, 0,
                packetRecv, bytesRecv, packetLostRecvPercent * 10, jitter,
                bytesSent, packetSent);

        _listenerManager.onClientRtcpStat(stat);
    }

    /**
     * Hands all header fields to ZCallManager, which keeps only the Call-ID. From then on
     * getSIPCallId returns that header value for this callId, which is the key both statistics
     * callbacks use.
     */
    @Override
    public void onSipCallHeaderFields(final int callId, final Map<String, String[]> headerFields) {
        _logger.logFormatted(LOG_LEVEL.DEBUG, "CallId: {} ,HeaderFields: {}", callId, headerFields);

        _callManager.setHeaders(callId, headerFields);
    }

    @Override
    public void onSipUserHeaderFields(final int userId, final Map<String, String[]> headerFields) {
    }

    public void unregisterUser(final int userId, final int param) {
    }

    public void removeUserForUnregister(final int arg0) {
    }

    /**
     * Both this and hasUserIdForUnregister answer false for every id, so callers always see no
     * user waiting to be unregistered.
     */
    public boolean hasUserForUnregister(final int arg0) {
        return false;
    }

    public boolean hasUserIdForUnregister(final int arg0) {
        return false;
    }

    @Override
    public void removeUser(final int arg0) {
    }

    @Override
    public void onVideoStarted(final int callnumber, final long handle1, final int handle2) {

    }

    @Override
    public void onVideoStopped(final int callnumber, final long indexout) {

    }

    @Override
    public void onVideoFormatSelected(final int callnumber, final int outwidth,
            final int outheight, final int outfps, final float outbitrate)
    {

    }

    @Override
    public void onVideoOffered(final int callnumber) {

    }

    @Override
    public void onSecureCertError(final int callnumber, final String fingerprint,
            final String issuername, final String issuerorg,
            final String issuerorgunit, final String issuercountry,
            final String issueremail, final byte[] certhash)
    {
        return;
    }

    @Override
    public void onVideoFrameIYUVCbk(final int callnumber, final long indexin,
            final int width, final int height, final byte[] yuv,
            final byte[] u, final byte[] v, final int rotation,
            final int yhstride, final int ustride)
    {
    }

    @Override
    public void onCallZrtpFailed(final int callid, final int sipstatuscode) {
    }

    @Override
    public void onCallZrtpSuccess(final int callid, final String sas,
            final boolean sasverified, final boolean alsohashverified,
            final boolean peersupportspreshared, final ZRTPSASEncoding sasencoding,
            final String sipstatustext, final ZRTPHashAlgorithm algorithmUsed,
            final ZRTPCipherAlgorithm cipherUsed, final ZRTPAuthTag authTag,
            final ZRTPKeyAgreement keyAgreement) {

    }

    @Override
    public void onCallSecurityLevel(final int callId, final CallChannel channel,
            final CallSecurityLevel level)
    {

    }

    @Override
    public void onCallZrtpSecondaryError(final int callid, final CallChannel channel,
            final int sipstatuscode)
    {

    }

    @Override
    public void onPublicationSucceeded(final int userId) {

    }

    @Override
    public void onPublicationRetrying(final int userId) {

    }

    @Override
    public void onPublicationFailed(final int userId) {

    }

    @Override
    public void onSubscriptionRequest(final int statusId, final int statusType,
            final String peerDisplayName, final String peerPhoneNumber,
            final String peerSipUri)
    {

    }

    @Override
    public void onSubscriptionTerminated(final int statusId, final int statusType,
            final String reason)
    {

    }

    @Override
    public void onCallLeftConference(final int arg0, final int arg1) {
    }

    @Override
    public void onPeerDialogAdded(final int arg0, final int arg1, final String arg2,
            final int arg3)
    {

    }

    @Override
    public void onPeerDialogChanged(final int arg0, final PeerState arg1) {

    }

    @Override
    public void onPeerDialogRemoved(final int arg0, final int arg1, final int arg2) {

    }

    @Override
    public void onLatencyTestCompleted(final Libresult arg0, final int arg1,
            final int arg2, final int status)
    {
    }

    @Override
    public void onUserSipOutboundMissing(final int userId) {

    }

    @Override
    public void onCallHoldCompleted(final int arg0, final Libresult arg1) {
    }

    @Override
    public void onCallUnholdCompleted(final int arg0, final Libresult arg1) {
    }

    @Override
    public void onCallRefreshCompleted(final int arg0, final Libresult arg1) {
    }

    /**
     * Keyed by the same getSIPCallId value as onCallNetworkStatistics, so local and remote
     * statistics for one call carry the same id; mosScore is neither logged nor passed on.
     */
    @Override
    public void onCallRemoteNetworkStatistics(final int callId, final int mosScore,
            final long totalPacketsLost, final int averageJitter, final int averageRtt)
    {
        _logger.logFormatted(LOG_LEVEL.DEBUG, "Remote network stats for Call Id: {}, totalPacketLost: {}, jitter: {}, rtt: {}",
                callId, totalPacketsLost, averageJitter, averageRtt);

        final String sipCallId = _callManager.getSIPCallId(callId);

        final ReceiverRtcpStat stat = new ReceiverRtcpStat(sipCallId,
                totalPacketsLost, averageJitter, averageRtt);

        _listenerManager.onReceiverRtcpStat(stat);
    }

    /**
     * Every engine log line is scanned for media addresses before it is logged. An RTP line that
     * has an unexpected format makes the parse throw out of this callback, and that line is then
     * never logged.
     */
    @Override
    public void onExternalLog(final int level, final String logClass, final int arg2, final String message) {

        final LOG_LEVEL logLevel = convertToLevel(level);

        // Both filters run before the line is logged and each checks logClass itself, so most
        // lines pass through both without effect. logClass and message must not be null, since
        // both filters call contains on them.
        filterForRtcpAddressFromLogs(logClass, message);
        filterForRtpAddressFromLogs(logClass, message);

        // The engine's numeric level is mapped by convertToLevel, and arg2 is printed unchanged
        // between the class and the message.
        _logger.logFormatted(logLevel, "{}:{}: {}", logClass, arg2, message);
    }

    /**
     * The port is the token right after "rtcp" with its first character dropped. For "rtcp:5005 x"
     * this gives 5005. A line where no port follows "rtcp", such as "a=rtcp-mux", leaves the port
     * unchanged.
     */
    private void filterForRtcpAddressFromLogs(final String logClass, final String message) {
        // Only lines from the DialogSet source that contain "rtcp" somewhere are parsed, and a
        // later matching line overwrites a port found earlier.
        if (logClass.contains("DialogSet.cxx") && message.contains("rtcp")) {
            // parse the rtcp port that follows "rtcp" in the log message
            try {
                // For "a=rtcp:5005 IN IP4", the split on "rtcp" leaves ":5005 IN IP4", the split
                // on space leaves ":5005", and dropping the first character gives 5005. When
                // "rtcp" occurs more than once, only the text between its first and second
                // occurrence is read.
                _rtcpPort = Integer.parseInt(message.split("rtcp")[1].split(" ")[0].substring(1));
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                // no port follows "rtcp" on this line
            }
        }
    }

    /**
     * Every line from the rtp_stream source is logged as probable RTP; only those containing
     * "SetRemoteDestination: " are parsed. The text after the marker must be address, colon, port,
     * with nothing after the port, because parseInt takes all of the rest.
     */
    private void filterForRtpAddressFromLogs(final String logClass, final String message) {
        if (logClass.contains("rtp_stream.cpp")) {
            _logger.logFormatted(LOG_LEVEL.DEBUG, "probable rtp message {}", message);
            if (message.contains("SetRemoteDestination: ")) {
                // Takes the text after the first marker, up to a second marker if the line has
                // one.
                final String ipAndPort = message.split("SetRemoteDestination: ")[1];
                // The port follows the last colon, so an IPv6 address keeps its own colons.
                final int portSeparator = ipAndPort.lastIndexOf(':');
                // For "host:40000" the address is "host" and the port is 40000. The RTCP address
                // then uses 40001 if no RTCP port is known yet, or for example 5005 if a DialogSet
                // line already gave that.
                final String ipAddress = ipAndPort.substring(0, portSeparator);
                _logger.logFormatted(LOG_LEVEL.DEBUG, "rtp address {}", ipAndPort);
                final int port = Integer.parseInt(ipAndPort.substring(portSeparator + 1));

                final TransportEndpointAddress rtpAddress = new TransportEndpointAddress(ipAddress, port);
                // The RTP address is reported before the RTCP address, both against _activeCallId.
                _listenerManager.onRemoteRtpAddressReceived(_activeCallId, rtpAddress);

                _logger.log(LOG_LEVEL.DEBUG, "rtp port: " + port);
                // Once set, _rtcpPort is kept for later SetRemoteDestination lines of the same
                // call; only a DialogSet line or the next onCallCreate changes it.
                if (_rtcpPort == null) {
                    // no rtcp port seen in the logs, fall back to rtp port + 1
                    _rtcpPort = port + 1;
                }
                _logger.log(LOG_LEVEL.DEBUG, "rtcp port: " + _rtcpPort);
                final TransportEndpointAddress rtcpAddress = new TransportEndpointAddress(ipAddress, _rtcpPort);
                _listenerManager.onRemoteRtcpAddressReceived(_activeCallId, rtcpAddress);

            }
        }
    }

    /**
     * Values 2 to 6 map in order to VERBOSE, DEBUG, INFO, WARN and ERROR, and 7 and every other
     * value map to DEBUG, so any engine level gets some LOG_LEVEL.
     */
    private LOG_LEVEL convertToLevel(final int level) {
        LOG_LEVEL logLevel;

        switch (level) {
            case 2:
                logLevel = LOG_LEVEL.VERBOSE;
                break;
            case 3:
                logLevel = LOG_LEVEL.DEBUG;
                break;
            case 4:
                logLevel = LOG_LEVEL.INFO;
                break;
            case 5:
                logLevel = LOG_LEVEL.WARN;
                break;
            case 6:
                logLevel = LOG_LEVEL.ERROR;
                break;
            case 7:
                logLevel = LOG_LEVEL.DEBUG;
                break;
            default:
                logLevel = LOG_LEVEL.DEBUG;
        }
        return logLevel;

    }
}
