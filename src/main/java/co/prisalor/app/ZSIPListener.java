/*
 * Bridges callbacks from the SIP wrapper to the default EventBus. Every event callback wraps a
 * post in a Runnable and schedules it with zero delay on RingoExecutors.app, so the bus post runs
 * on that executor rather than inside the callback. RTCP stats are handed first and synchronously
 * to the diff streamer and the stat accumulator. Client stats are then also posted to the bus.
 * Receiver stats have their round-trip time checked and are never posted.
 */
package co.prisalor.app;

import co.prisalor.app.activecall.RingoExecutors;
import co.dornevex.droid.sipwrapper.stat.StatAccumulator;
import co.prisalor.app.activecall.stat.TwoWayDiffStatStreamer;
import co.prisalor.logging.WiccaLogger;
import co.dornevex.droid.sipwrapper.SIPListener;
import co.dornevex.droid.sipwrapper.events.CallStateChangeEvent;
import co.dornevex.droid.sipwrapper.events.IncomingCallEvent;
import co.dornevex.droid.sipwrapper.events.NetworkRatingEvent;
import co.dornevex.droid.sipwrapper.events.RegistrationStateEvent;
import co.dornevex.droid.sipwrapper.events.RemoteRtcpAddressReceivedEvent;
import co.dornevex.droid.sipwrapper.events.RemoteRtpAddressReceivedEvent;
import co.dornevex.droid.sipwrapper.stat.ClientRtcpStat;
import co.dornevex.droid.sipwrapper.stat.ReceiverRtcpStat;

import de.greenrobot.event.EventBus;

import java.util.concurrent.TimeUnit;

/**
 * Listener that forwards SIP events to the event bus on the app executor.
 */
public class ZSIPListener extends SIPListener {
    /**
     * The process-wide default bus, so subscribers registered anywhere on it receive these events.
     */
    private EventBus _eventBus = EventBus.getDefault();

    /**
     * Both collaborators come from the constructor and see every RTCP stat before anything is
     * scheduled.
     */
    private TwoWayDiffStatStreamer _twoWayDiffStatStreamer;
    private StatAccumulator _statAccumulator;

    public ZSIPListener(TwoWayDiffStatStreamer twoWayDiffStatStreamer, StatAccumulator statAccumulator) {
        _twoWayDiffStatStreamer = twoWayDiffStatStreamer;
        _statAccumulator = statAccumulator;
    }

    private void postCallStateChange(CallStateChangeEvent callStateChangeEvent) {
        _eventBus.post(callStateChangeEvent);
    }

    @Override
    public void onCallStateChange(CallStateChangeEvent callStateChangeEvent) {
        // The callback only schedules the post and returns; the event is captured by the lambda.
        Runnable runnable = () -> postCallStateChange(callStateChangeEvent);
        schedule(runnable);
    }

    private void postIncomingCall(IncomingCallEvent incomingCallEvent) {
        _eventBus.post(incomingCallEvent);
    }

    @Override
    public void onIncomingCallEvent(IncomingCallEvent incomingCallEvent) {
        Runnable runnable = () -> postIncomingCall(incomingCallEvent);
        schedule(runnable);
    }

    private void postRegistrationState(RegistrationStateEvent registrationStateEvent) {
        _eventBus.post(registrationStateEvent);
    }

    @Override
    public void onRegistrationStateChange(RegistrationStateEvent registrationStateEvent) {
        Runnable runnable = () -> postRegistrationState(registrationStateEvent);
        schedule(runnable);
    }

    private void postRemoteRtpAddress(RemoteRtpAddressReceivedEvent remoteRtpAddressReceivedEvent) {
        _eventBus.post(remoteRtpAddressReceivedEvent);
    }

    @Override
    public void onRemoteRtpAddressReceived(RemoteRtpAddressReceivedEvent remoteRtpAddressReceivedEvent) {
        Runnable runnable = () -> postRemoteRtpAddress(remoteRtpAddressReceivedEvent);
        schedule(runnable);
    }

    private void postRemoteRtcpAddress(RemoteRtcpAddressReceivedEvent remoteRtcpAddressReceivedEvent) {
        _eventBus.post(remoteRtcpAddressReceivedEvent);
    }

    @Override
    public void onRemoteRtcpAddressReceived(RemoteRtcpAddressReceivedEvent remoteRtcpAddressReceivedEvent) {
        Runnable runnable = () -> postRemoteRtcpAddress(remoteRtcpAddressReceivedEvent);
        schedule(runnable);
    }

    @Override
    public void onClientRtcpStat(ClientRtcpStat clientRtcpStat) {
        // accumulate stats in priority
        _twoWayDiffStatStreamer.onEvent(clientRtcpStat);
        _statAccumulator.onEvent(clientRtcpStat);

        // By the time this post runs, both accumulators have already recorded the stat.
        Runnable runnable = () -> postClientRtcpStat(clientRtcpStat);
        schedule(runnable);
    }

    private void postClientRtcpStat(ClientRtcpStat clientRtcpStat) {
        _eventBus.post(clientRtcpStat);
    }

    @Override
    public void onReceiverRtcpStat(ReceiverRtcpStat receiverRtcpStat) {
        // accumulate stats in priority
        receiverRtcpStat = sanitizeRtcpStat(receiverRtcpStat);

        // Unlike client stats, receiver stats reach only the two accumulators and are not posted
        // to the bus.
        _twoWayDiffStatStreamer.onEvent(receiverRtcpStat);
        _statAccumulator.onEvent(receiverRtcpStat);
    }

    private ReceiverRtcpStat sanitizeRtcpStat(ReceiverRtcpStat receiverRtcpStat) {
        // A round-trip time above 50000 ms is replaced: 60000 gives a new stat with the same call
        // id, loss and jitter but rtt 0, while exactly 50000 is kept.
        if (receiverRtcpStat.getCurrentRoundtripTimeMs() > 50000) {
            WiccaLogger.debug(ZSIPListener.class.getSimpleName(), "received {} garbage value for rtt. Sanitizing to 0", receiverRtcpStat.getCurrentRoundtripTimeMs());
            return new ReceiverRtcpStat(receiverRtcpStat.getSipCallId(), receiverRtcpStat.getTotalPacketsLost(),
                    receiverRtcpStat.getCurrentInterarrivalJitterMs(), 0);
        }
        // Below the threshold, the same object is returned unchanged.
        return receiverRtcpStat;
    }

    private void postNetworkRating(NetworkRatingEvent networkRatingEvent) {
        _eventBus.post(networkRatingEvent);
    }


    @Override
    public void onNetworkRating(NetworkRatingEvent networkRatingEvent) {
        Runnable runnable = () -> postNetworkRating(networkRatingEvent);
        schedule(runnable);
    }

    private void schedule(Runnable runnable) {
        // Zero delay: the runnable runs as soon as the app executor reaches it.
        RingoExecutors.app.schedule(runnable, 0, TimeUnit.MILLISECONDS);
    }
}
