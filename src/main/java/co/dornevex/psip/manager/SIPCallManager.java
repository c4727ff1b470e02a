/*
 * Tracks active calls by unique id, places, answers and hangs them up, and publishes RTCP
 * statistics while they run. init creates the singleton and registers it on the default EventBus;
 * getInstance returns null until then. A posted PJCall is handled as incoming: it is registered,
 * sent a ringing response and published as a SIPCall. A CONFIRMED state change starts a stats poll
 * that reschedules itself every 100 ms, and DISCONNECTED removes the call from all three
 * collections, so the next poll's lookup throws and polling ends. Each poll publishes client
 * stats, receiver stats and a network rating when the transmit RTCP update time has changed.
 */
package co.dornevex.psip.manager;

import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;
import co.dornevex.droid.sipwrapper.CallState;
import co.dornevex.droid.sipwrapper.InvalidCallIdentifierException;
import co.dornevex.droid.sipwrapper.SIPCall;
import co.dornevex.droid.sipwrapper.TransportEndpointAddress;
import co.dornevex.droid.sipwrapper.events.CallStateChangeEvent;
import co.dornevex.droid.sipwrapper.events.NetworkRating;
import co.dornevex.droid.sipwrapper.events.NetworkRatingEvent;
import co.dornevex.droid.sipwrapper.stat.ClientRtcpStat;
import co.dornevex.droid.sipwrapper.stat.ReceiverRtcpStat;
import co.dornevex.psip.CallAddressCalculator;
import co.dornevex.psip.PJAccount;
import co.dornevex.psip.PJCall;
import co.dornevex.psip.PublishResults;
import co.dornevex.psip.SIPScheduler;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.RtcpStat;
import org.pjsip.pjsua2.RtcpStreamStat;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.SipTxOption;
import org.pjsip.pjsua2.StreamInfo;
import org.pjsip.pjsua2.StreamStat;
import org.pjsip.pjsua2.TimeVal;
import org.pjsip.pjsua2.pjsip_status_code;

public class SIPCallManager {
    public static void init(){
        if (instance == null)
            synchronized (lock) {
                if (instance == null) {
                    instance = new SIPCallManager();
                    // Registration lets the EventBus deliver posted CallStateChangeEvent and
                    // PJCall objects to the matching onEvent methods.
                    EventBus.getDefault().register(instance);
                }
            }
    }

    /**
     * LOGTAG is static, so it is already set when this instance initializer runs even though it is
     * declared further down.
     */
    private ILogger logger = LogFactoryWrapper.getLogger(LOGTAG);
    private static SIPCallManager instance ;

    private static final String LOGTAG = SIPCallManager.class.getSimpleName();
    private static final Object lock = new Object();
    /**
     * Unique call id to call; getCall and every per-call operation look calls up here.
     */
    private Map<String, PJCall> uniqueIdentifierToCall = new ConcurrentHashMap<>();
    /**
     * Unique call id to the SIP Call-ID string, which is the identifier attached to every
     * published stat and rating.
     */
    private final Map<String, String> uniqueIdToCallIdStringMap = new ConcurrentHashMap<>();
    /**
     * Unique ids of incoming calls, checked by isIncomingCall.
     */
    private List<String> incomingCallIdentifierSet = new CopyOnWriteArrayList<>();
    private TransportEndpointAddress rtpEndPoint;
    private TransportEndpointAddress rtcpEndPoint;
    /**
     * Last transmit RTCP update time seen by a poll. A single value is shared by all calls and
     * reset on every CONFIRMED event.
     */
    private TimeVal txUpdateTimestamp;

    private PublishResults publishResults = PublishResults.getInstance();
    private SIPScheduler sipScheduler = SIPScheduler.getInstance();

    private SIPCallManager() {

    }

    public static SIPCallManager getInstance() {
        return instance;
    }

    /**
     * Uses the call's own unique id as the key; registering another call with the same id replaces
     * the earlier entry.
     */
    public void registerCall(PJCall call){
        registerCall(call, getUniqueIdentifier(call));
    }

    private String getUniqueIdentifier(PJCall call) {
        return call.getUniqueId();
    }

    public void registerCall(PJCall call, String identifier){
        uniqueIdentifierToCall.put(identifier, call);
    }

    private void storeCallIdString(PJCall call, String uniqueId) {

        // CallInfo is a native-backed object, so it is released with delete() once the Call-ID
        // string has been copied out.
        CallInfo callInfo = call.getInfo();
        String callIdString = callInfo.getCallIdString();
        callInfo.delete();
        uniqueIdToCallIdStringMap.put(uniqueId, callIdString);
    }

    public void onEvent(CallStateChangeEvent callStateChangeEvent) {

        String uniqueIdentifier = callStateChangeEvent.getUniqueCallId();
        // States other than DISCONNECTED and CONFIRMED are ignored.
        if (callStateChangeEvent.getCallState() == CallState.DISCONNECTED){
            incomingCallIdentifierSet.remove(uniqueIdentifier);
            uniqueIdentifierToCall.remove(uniqueIdentifier);
            uniqueIdToCallIdStringMap.remove(uniqueIdentifier);
        } else if (callStateChangeEvent.getCallState() == CallState.CONFIRMED){
            // A fresh TimeVal becomes the baseline, so the first poll publishes only if the tx
            // update time differs from it.
            txUpdateTimestamp = new TimeVal();
            pollStats(uniqueIdentifier);
        }

    }

    /**
     * Any exception is logged and swallowed; if handling fails before the post, no SIPCall is
     * published for the call.
     */
    public void onEvent(PJCall call) {

        try {
            handleIncomingCall(call);
            SIPCall sipCall = new SIPCall(call.getUserURI(), call.getRemoteUserURI(), call.getUniqueId());
            sipCall.setIncomingCall(true);
            publishResults.postIncomingCall(sipCall);
        } catch(Exception e){
            logger.logWithThrowable(LOG_LEVEL.WARN, "could not handle incoming call event", e);
        }
    }

    public void makeCall(String accountId, String remoteUri, String callerId, Map<String, String> callHeaders){

        logger.logFormatted(LOG_LEVEL.DEBUG, "call request received for: me : {}, you : {}", accountId, remoteUri);

        PJAccount account = SIPAccountManager.getInstance().getAccount(accountId);
        // The call is registered before dialing so state events raised for it can find it, and its
        // Call-ID string is stored once makeCall returns.
        PJCall sipCall = new PJCall(account, remoteUri, callerId);
        registerCall(sipCall);
        CallOpParam callOpParam = buildCallOptions(callHeaders);
        sipCall.makeCall(remoteUri, callOpParam);
        storeCallIdString(sipCall,getUniqueIdentifier(sipCall));
    }

    /**
     * Throws for ids never registered and for calls already removed on disconnect.
     */
    public PJCall getCall(String uniqueIdentifier) throws InvalidCallIdentifierException {
        PJCall call = uniqueIdentifierToCall.get(uniqueIdentifier);
        if (call == null){
            logger.log(LOG_LEVEL.DEBUG, " get call : " + uniqueIdentifier + " unique identifier keys : " + uniqueIdentifierToCall.keySet());
            throw new InvalidCallIdentifierException();
        }
        return call;
    }

    public void hangupCall(String uniqueCallId) throws InvalidCallIdentifierException {
        PJCall call = getCall(uniqueCallId);
        CallOpParam callOpParam = new CallOpParam(); //Use default call settings
        // Rejects or ends the call with 486 Busy Here.
        callOpParam.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
        call.hangup(callOpParam);
    }

    public void answerCall(String uniqueCallId) throws InvalidCallIdentifierException {
        PJCall call = getCall(uniqueCallId);
        CallOpParam callOpParam = new CallOpParam(); //Use default call settings
        // Sends 200 OK, accepting a call that was earlier given only the ringing response.
        callOpParam.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
        call.answer(callOpParam);
    }

    public void handleIncomingCall(PJCall call) {

        // Registration and the stored ids come before the answer, so events triggered by the
        // ringing response can already find the call.
        registerCall(call);
        storeCallIdString(call, getUniqueIdentifier(call));
        incomingCallIdentifierSet.add(getUniqueIdentifier(call));

        CallOpParam callOpParam = new CallOpParam(); //Use default call settings
        // 180 Ringing is provisional; the call is accepted later through answerCall or rejected
        // through hangupCall.
        callOpParam.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
        call.answer(callOpParam);
    }

    public boolean isIncomingCall(PJCall call){
        return incomingCallIdentifierSet.contains(getUniqueIdentifier(call));
    }

    public void sendDtmf(String uniqueCallId, String digits, boolean inBand) throws InvalidCallIdentifierException {
        PJCall call = getCall(uniqueCallId);
        // In-band plays the digits as tones in the audio stream; otherwise the call's dialDtmf is
        // used.
        if (inBand){
            call.playDtmfInBand(digits);
        } else {
            call.dialDtmf(digits);
        }
    }

    /**
     * Set by the most recent poll of any call that saw a changed tx timestamp; null until such a
     * poll has run.
     */
    public TransportEndpointAddress getRtpEndPoint(){
        return rtpEndPoint;
    }

    public TransportEndpointAddress getRtcpEndPoint() {
        return rtcpEndPoint;
    }


    private void pollStats(final String uniqueIdentifier) {

        try {
            // Only the first stream of the call is inspected.
            StreamStat firstStat = getStreamStats(uniqueIdentifier).get(0);
            RtcpStat rtcp = firstStat.getRtcp();
            RtcpStreamStat rx = rtcp.getRxStat();
            RtcpStreamStat tx = rtcp.getTxStat();

            TimeVal newTimeStamp = tx.getUpdate();  // Get the sent timestamp from the Tx stats

            String callIdString = uniqueIdToCallIdStringMap.get(uniqueIdentifier);

            // Both seconds and milliseconds must match for the timestamp to count as unchanged.
            boolean txTimeStampChanged = !(newTimeStamp.getSec() == txUpdateTimestamp.getSec() && newTimeStamp.getMsec() == txUpdateTimestamp.getMsec());

            //Only get the Client RTCP stats if there have been calls to send RTP
            if (txTimeStampChanged) {

                StreamInfo streamInfo = getStreamInfos(uniqueIdentifier).get(0);
                rtpEndPoint = CallAddressCalculator.parseAddress(streamInfo.getRemoteRtpAddress());
                rtcpEndPoint = CallAddressCalculator.parseAddress(streamInfo.getRemoteRtcpAddress());

                String codecName = streamInfo.getCodecName();
                int codecClockRate = (int) streamInfo.getCodecClockRate();

                // The microsecond value is divided as an integer before it becomes a float, so
                // 12345 us gives 12.0 ms.
                float jitter = rx.getJitterUsec().getLast() / 1000;
                long packetLoss = rx.getLoss();

                ClientRtcpStat clientRtcpStat = new ClientRtcpStat(callIdString, true, codecName, codecClockRate, rx.getPkt(), rx.getBytes(), packetLoss, jitter, tx.getBytes(), tx.getPkt());

                logger.log(LOG_LEVEL.VERBOSE, "Client RTCP Stat: " + clientRtcpStat);
                // The baseline moves forward before publishing, so each tx update is reported
                // once.
                txUpdateTimestamp = newTimeStamp;
                publishResults.postClientRtcpStat(clientRtcpStat);

                // Receiver-side figures come from the tx stats, which describe the stream this
                // side sends; rtt is truncated to whole milliseconds the same way as jitter.
                float rtt = rtcp.getRttUsec().getLast() / 1000;
                float receiverJitter = tx.getJitterUsec().getLast() / 1000;
                long receiverPacketLoss = tx.getLoss();

                ReceiverRtcpStat receiverRtcpStat = new ReceiverRtcpStat(callIdString, receiverPacketLoss, receiverJitter, rtt);
                logger.log(LOG_LEVEL.VERBOSE, "Receiver RTCP Stat: " + receiverRtcpStat);
                publishResults.postReceiverRtcpStat(receiverRtcpStat);

                // The rating combines rtt with the receive-side loss count.
                NetworkRating networkRating = calculateNetworkRating(rtt, packetLoss);
                NetworkRatingEvent networkRatingEvent = new NetworkRatingEvent(callIdString, networkRating);
                publishResults.postNetworkRating(networkRatingEvent);
            }

            // The poll is rescheduled whether or not anything was published; only the lookup
            // exception for a removed call stops the cycle.
            schedulePoll(uniqueIdentifier);

        } catch (InvalidCallIdentifierException e) {
            logger.log(LOG_LEVEL.ERROR, "Call ended, could not poll stats");
        }
    }

    /**
     * Each input is graded separately and the worse grade wins; NetworkRating declares VERY_BAD
     * before PERFECT. Example: rtt 180 ms gives PERFECT, loss 5 gives BAD, result
     * BAD. Thresholds are inclusive: rtt 200 is PERFECT, loss 7 is BAD. packetLoss is a packet
     * count, not a percentage.
     */
    private NetworkRating calculateNetworkRating(float rtt, long packetLoss) {

        logger.log(LOG_LEVEL.VERBOSE, "getNetworkRating() called with: " + "rtt = [" + rtt + "], packetLoss = [" + packetLoss + "]");
        NetworkRating rttRating;
        if (rtt <= 200) {
            rttRating = NetworkRating.PERFECT;
        } else if (rtt <= 250) {
            rttRating = NetworkRating.NORMAL;
        } else if (rtt <= 300) {
            rttRating = NetworkRating.BAD;
        } else {
            rttRating = NetworkRating.VERY_BAD;
        }

        NetworkRating lossRating;
        if (packetLoss <= 1) {
            lossRating = NetworkRating.PERFECT;
        } else if (packetLoss <= 3) {
            lossRating = NetworkRating.NORMAL;
        } else if (packetLoss <= 7) {
            lossRating = NetworkRating.BAD;
        } else {
            lossRating = NetworkRating.VERY_BAD;
        }

        NetworkRating result = rttRating.compareTo(lossRating) < 0 ? rttRating : lossRating;
        logger.log(LOG_LEVEL.VERBOSE, "Calculated rating: " + result);
        return result;
    }

    private void schedulePoll(final String uniqueIdentifier) {
        // Each run calls pollStats, which schedules the next run, giving a 100 ms chain per
        // confirmed call.
        sipScheduler.schedule(new Runnable() {
            @Override
            public void run() {
               pollStats(uniqueIdentifier);
            }
        }, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Each map entry becomes one SIP header on the outgoing call request; an empty map adds none.
     */
    private CallOpParam buildCallOptions(Map<String, String> headers) {
        CallOpParam prmCall = new CallOpParam();
        SipTxOption txOption = new SipTxOption();
        SipHeaderVector sipHeaderVector = txOption.getHeaders();
        // Falls back to a new vector if the option has none, so headers can always be added.
        if (sipHeaderVector == null){
            sipHeaderVector = new SipHeaderVector();
        }
        for (Map.Entry<String, String> entry : headers.entrySet()){
            SipHeader hdr = new SipHeader();
            hdr.setHName(entry.getKey());
            hdr.setHValue(entry.getValue());
            sipHeaderVector.add(hdr);
        }
        txOption.setHeaders(sipHeaderVector);
        prmCall.setTxOption(txOption);
        return prmCall;
    }

    /**
     * Throws InvalidCallIdentifierException for unknown ids; pollStats relies on this to detect an
     * ended call.
     */
    public List<StreamStat> getStreamStats(String uniqueCallId) throws InvalidCallIdentifierException {
        PJCall call = getCall(uniqueCallId);
        return call.getStreamStats();
    }

    public List<StreamInfo> getStreamInfos(String uniqueCallId) throws InvalidCallIdentifierException {
        PJCall call = getCall(uniqueCallId);
        return call.getStreamInfos();
    }
}
