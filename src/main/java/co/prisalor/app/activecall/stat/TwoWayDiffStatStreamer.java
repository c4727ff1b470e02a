/*
 * Buffers client-side RTCP stats as they arrive. On each receiver RTCP stat it turns the buffered
 * batch and that receiver stat into one CallStat and posts it on the default EventBus as a
 * CallStreamStatEvent. Counters in the stats are cumulative, so each report is the difference from
 * the client and receiver stats of the previous report, which serve as baselines. Events arrive
 * only after register() has been called. A COMPLETED call state clears the buffer and both
 * baselines, so the next call's first report is measured from zero.
 */
package co.prisalor.app.activecall.stat;

import co.prisalor.app.activecall.AppCallState;
import co.prisalor.app.activecall.CallManager;
import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;
import co.dornevex.droid.sipwrapper.stat.CallStat;
import co.dornevex.droid.sipwrapper.stat.CallStreamStatEvent;
import co.dornevex.droid.sipwrapper.stat.ClientRtcpStat;
import co.dornevex.droid.sipwrapper.stat.DirectionalStat;
import co.dornevex.droid.sipwrapper.stat.MathStats;
import co.dornevex.droid.sipwrapper.stat.MathUtil;
import co.dornevex.droid.sipwrapper.stat.ReceiverRtcpStat;
import co.dornevex.droid.sipwrapper.stat.StatUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This call stat provider keeps track of RTCP client and receiver stats and reports
 * cumulative difference per time interval.
 */
public class TwoWayDiffStatStreamer {

    private static final ILogger logger = LogFactoryWrapper.getLogger(TwoWayDiffStatStreamer.class.getSimpleName());

    /**
     * Client stats received since the last published report; emptied when a report is built and
     * when a call completes.
     */
    private final List<ClientRtcpStat> clientRtcpStats = new ArrayList<>();
    private final EventBus eventBus = EventBus.getDefault();
    /**
     * Newest client stat of the last published report and the baseline for every client delta;
     * null before a call's first report, in which case deltas are taken from zero.
     */
    private volatile ClientRtcpStat lastClientStat;
    /**
     * Receiver stat of the last published report and the baseline for the lost-packet delta; while
     * null, the receiver's whole total is used.
     */
    private volatile ReceiverRtcpStat lastReceiverStat;

    public void register() {
        eventBus.register(this);
    }

    //Keep collecting client rtcp stats till a receiver stat is known
    public void onEvent(ClientRtcpStat clientRtcpStat) {
        clientRtcpStats.add(clientRtcpStat);
        logger.logFormatted(LOG_LEVEL.VERBOSE, "on client jitter: {} rtcp stat: {}",
                clientRtcpStat.getCurrentInputJitterMs(), clientRtcpStat);
    }

    public void onEvent(ReceiverRtcpStat receiverRtcpStat) {
        publishStat(receiverRtcpStat);
    }

    public void onEvent(CallManager.CallStateChangedEvent stateChangedEvent) {
        if (stateChangedEvent.getAppCallState().equals(AppCallState.COMPLETED)) {
            clientRtcpStats.clear();
            lastClientStat = null;
            lastReceiverStat = null;
        }
    }

    private void publishStat(ReceiverRtcpStat receiverRtcpStat) {
        logger.logFormatted(LOG_LEVEL.VERBOSE, "on receiver rtcp stat: {}", receiverRtcpStat);
        // Without client stats there is no interval to report; the baselines stay, so the loss of
        // this receiver stat is counted in the next published interval.
        if (clientRtcpStats.isEmpty()) {
            return;
        }
        // The batch is copied and the shared buffer emptied at once, so client stats arriving
        // later start the next interval instead of being counted twice.
        List<ClientRtcpStat> clientStats = new ArrayList<>(clientRtcpStats);
        clientRtcpStats.clear();
        long lastEventMs = System.currentTimeMillis();

        DirectionalStat clientDirectionalStat = buildClientDirectionalStat(clientStats, null, lastEventMs);

        DirectionalStat receiverDirectionalStat = buildReceiverDirectionalStat(receiverRtcpStat, clientStats, null,
                lastEventMs);

        // Statistics over the single round-trip time value of this receiver stat, passed to
        // CallStat next to the two directional stats.
        MathStats receiverJitterStat = jitterStats(receiverRtcpStat);

        String sipCallId = receiverRtcpStat.getSipCallId();
        String codec;
        // If reading the codec from the batch throws, the error is logged and "opus" is reported
        // instead; the sampling rate below falls back to 16000 the same way, so the report is
        // still built and posted.
        try {
            codec = StatUtils.getFirstCodec(clientStats);
        } catch (Exception e) {
            logger.logWithThrowable(LOG_LEVEL.ERROR, "Error: ", e);
            codec = "opus";
        }

        int samplingRate;
        try {
            samplingRate = StatUtils.getFirstSamplingRate(clientStats);
        } catch (Exception e) {
            logger.logWithThrowable(LOG_LEVEL.ERROR, "Error: ", e);
            samplingRate = 16000;
        }

        CallStat publishCallStat = new CallStat(sipCallId, clientDirectionalStat,
                receiverDirectionalStat, receiverJitterStat, codec, samplingRate, new Date());

        CallStreamStatEvent streamStatEvent = new CallStreamStatEvent(publishCallStat);
        eventBus.post(streamStatEvent);
        // clientStats holds at least one client stat here, as checked at the start of this method;
        // the deltas above make the same call on the same list.
        lastClientStat = clientStats.get(clientStats.size() - 1);
        lastReceiverStat = receiverRtcpStat;
    }

    /**
     * Combines packet and byte deltas of the client's cumulative output counters with the
     * receiver's lost-packet delta and its interarrival jitter. For example, 900 output packets at
     * the last report and 1,150 in the newest buffered stat give 250.
     */
    private DirectionalStat buildReceiverDirectionalStat(ReceiverRtcpStat receiverRtcpStat,
                                                         List<ClientRtcpStat> clientStats, MathStats qualityStat, long lastEventTime) {
        long Fdelta = clientFDelta(clientStats);
        long Ddelta = clientEDelta(clientStats);

        MathStats receiverJitterStat = receiverStats(receiverRtcpStat);
        long ActualLostPackets = receiverDelta(lastReceiverStat, receiverRtcpStat);
        return new DirectionalStat(Fdelta, Ddelta, ActualLostPackets, 0L, 0L, 0L, receiverJitterStat,
                qualityStat, lastEventTime);
    }

    /**
     * Uses the client's input counters: packet and byte deltas against the baseline, a loss
     * estimate weighted over each buffered interval, and statistics over the input jitter of every
     * buffered stat.
     */
    private DirectionalStat buildClientDirectionalStat(List<ClientRtcpStat> clientStats, MathStats qualityStat,
                                                       long lastEventTime) {
        long Adelta = clientADelta(clientStats);
        long Bdelta = clientBDelta(clientStats);

        //iterate to get total number lost by the client at the time of the stat update
        float actualLost = computeWeightedSum(lastClientStat == null ? 0 : lastClientStat.getTotalInputPackets(),
                clientStats);

        MathStats clientJitterStat = clientJitterStats(clientStats);
        return new DirectionalStat(Adelta, Bdelta, actualLost, 0L, 0L, 0L, clientJitterStat,
                qualityStat, lastEventTime);
    }

    /**
     * The first interval starts at the baseline passed in. With a baseline of 100 packets and
     * stats at 150 packets (20 permill) and 250 packets (10 permill), 50 × 20 / 1000 = 1.0 plus
     * 100 × 10 / 1000 = 1.0 gives 2.0.
     */
    private float computeWeightedSum(long lastTotalInputPackets, List<ClientRtcpStat> clientStats) {
        //packets received in each interval, weighted by that interval's loss permill
        float accumulator = 0;
        long last = lastTotalInputPackets;
        for (ClientRtcpStat stat : clientStats) {
            accumulator += ((stat.getTotalInputPackets() - last) * stat.getCurrentInputLossPermill() / 1000.0F);
            last = stat.getTotalInputPackets();
        }

        return accumulator;
    }

    /**
     * A previous total of 12 and a new total of 15 report 3 lost packets for this interval; with
     * no previous report the whole total of 15 is reported.
     */
    private long receiverDelta(ReceiverRtcpStat lastReceiverStat, ReceiverRtcpStat newReceiverStat) {
        if (lastReceiverStat == null) {
            return newReceiverStat.getTotalPacketsLost();
        } else {
            return newReceiverStat.getTotalPacketsLost() - lastReceiverStat.getTotalPacketsLost();
        }
    }

    private MathStats jitterStats(ReceiverRtcpStat receiverRtcpStat) {
        List<Float> jitterStat = new ArrayList<>();
        jitterStat.add(receiverRtcpStat.getCurrentRoundtripTimeMs());
        return MathUtil.computeStats(jitterStat);
    }

    /**
     * Like jitterStats, this builds statistics over a one-element list, here the receiver's
     * current interarrival jitter.
     */
    private MathStats receiverStats(ReceiverRtcpStat receiverRtcpStat) {
        float interarrivalJitterMs = receiverRtcpStat.getCurrentInterarrivalJitterMs();
        List<Float> jitterStat = new ArrayList<>();
        jitterStat.add(interarrivalJitterMs);
        return MathUtil.computeStats(jitterStat);
    }

    /**
     * The four client delta methods share one pattern: the newest stat in the batch minus the
     * baseline's counter, or minus zero without a baseline. Stats between those two can be skipped
     * because the counters are cumulative. The list must not be empty, or get(-1) throws
     * IndexOutOfBoundsException.
     */
    private long clientEDelta(List<ClientRtcpStat> clientStats) {
        long totalOutputBytesLast = lastClientStat == null ? 0 : lastClientStat.getTotalOutputBytes();
        return clientStats.get(clientStats.size() - 1).getTotalOutputBytes() - totalOutputBytesLast;
    }

    private long clientFDelta(List<ClientRtcpStat> clientStats) {
        long totalOutPacketsLast = lastClientStat == null ? 0 : lastClientStat.getTotalOutputPackets();
        return clientStats.get(clientStats.size() - 1).getTotalOutputPackets() - totalOutPacketsLast;
    }

    private long clientBDelta(List<ClientRtcpStat> clientStats) {
        long totalInputBytesLast = lastClientStat == null ? 0 : lastClientStat.getTotalInputBytes();
        return clientStats.get(clientStats.size() - 1).getTotalInputBytes() - totalInputBytesLast;
    }

    private long clientADelta(List<ClientRtcpStat> clientStats) {
        long totalInPacketsLast = lastClientStat == null ? 0 : lastClientStat.getTotalInputPackets();
        return clientStats.get(clientStats.size() - 1).getTotalInputPackets() - totalInPacketsLast;
    }

    /**
     * Unlike the delta methods, this uses every buffered stat, one jitter value per stat.
     */
    private MathStats clientJitterStats(List<ClientRtcpStat> clientStats) {
        List<Float> jitterStat = new ArrayList<>();
        for (ClientRtcpStat stat : clientStats) {
            jitterStat.add(stat.getCurrentInputJitterMs());
        }
        return MathUtil.computeStats(jitterStat);
    }
}
