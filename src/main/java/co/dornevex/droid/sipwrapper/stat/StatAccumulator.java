/*
 * Collects a call's local and remote RTCP snapshots from the default greenrobot EventBus and
 * condenses them into one CallStat. register subscribes the onEvent handlers, which append each
 * snapshot to its list in arrival order. createCallStat then builds RX from the local list, TX
 * from both lists, and RTT from the remote list. The call id comes from the first remote snapshot,
 * and the codec and sampling rate from the first local one. Both lists persist until reset, so
 * snapshots from one call mix into the next unless reset is called in between.
 */
package co.dornevex.droid.sipwrapper.stat;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StatAccumulator {
    /**
     * Local and remote snapshots are kept in arrival order. Code below relies on the first and
     * last elements being the oldest and newest.
     */
    private final List<ClientRtcpStat> localStatList = new ArrayList<ClientRtcpStat>();
    private final List<ReceiverRtcpStat> remoteStatList = new ArrayList<ReceiverRtcpStat>();
    private final EventBus eventBus = EventBus.getDefault();


    /**
     * Until this is called, the EventBus does not deliver snapshots here, and both lists stay
     * empty.
     */
    public void register() {
        eventBus.register(this);
    }

    /**
     * createCallStat does not clear the lists, so calling this is the only way to start a fresh
     * accumulation.
     */
    public void reset() {
        localStatList.clear();
        remoteStatList.clear();
    }

    //called by EventBus
    public void onEvent(ClientRtcpStat localStat) {
        localStatList.add(localStat);
    }

    //called by EventBus
    public void onEvent(ReceiverRtcpStat remoteStat) {
        remoteStatList.add(remoteStat);
    }

    /**
     * Returns null unless both lists hold at least one snapshot. An empty remote list throws in
     * extractCallId, and an empty local list throws in buildRxStat. Any other exception also
     * yields null.
     */
    public CallStat createCallStat() {
        try {
            String callId = extractCallId(remoteStatList);

            DirectionalStat rxStat = buildRxStat(localStatList);
            // RX uses only local snapshots, while TX combines the local output counters with the
            // remote side's loss and jitter.
            DirectionalStat txStat = buildTxStat(localStatList, remoteStatList);

            MathStats rtt = computeRoundTripStats(remoteStatList);

            String codecName = StatUtils.getFirstCodec(localStatList);
            int samplingRate = StatUtils.getFirstSamplingRate(localStatList);
            return new CallStat(callId, rxStat, txStat, rtt, codecName, samplingRate, new Date());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes the id of the earliest remote report. Throwing on an empty list is what makes
     * createCallStat return null.
     */
    private String extractCallId(List<ReceiverRtcpStat> remoteStatList) throws Exception {
        if (remoteStatList.size() > 0) {
            return remoteStatList.get(0).getSipCallId();
        } else {
            throw new Exception();
        }
    }

    /**
     * The RTT series covers every remote report in arrival order, so its last value is the newest
     * report's round-trip time.
     */
    private MathStats computeRoundTripStats(List<ReceiverRtcpStat> remoteStatList) {
        List<Float> rttList = new ArrayList<Float>();
        for (ReceiverRtcpStat remoteStat : remoteStatList) {
            rttList.add(remoteStat.getCurrentRoundtripTimeMs());
        }
        return MathUtil.computeStats(rttList);
    }

    private DirectionalStat buildTxStat(List<ClientRtcpStat> localStatList, List<ReceiverRtcpStat> remoteStatList) {
        // Both lists must be non-empty here; createCallStat has already checked the remote one and
        // buildRxStat the local one.
        ClientRtcpStat lastLocal = localStatList.get(localStatList.size() - 1);
        ReceiverRtcpStat lastRemote = remoteStatList.get(remoteStatList.size() - 1);
        MathStats jitterStats = computeJitterStats(remoteStatList);
        // The remote cumulative lost-packet count is widened from long to float to fill the loss
        // slot.
        return new DirectionalStat(lastLocal.getTotalOutputPackets(),
                lastLocal.getTotalOutputBytes(),
                lastRemote.getTotalPacketsLost(),
                0, 0, 0, jitterStats, null, new Date().getTime());
    }

    private MathStats computeJitterStats(List<ReceiverRtcpStat> remoteStatList) {
        List<Float> jitterMsValues = collectJitterValues(remoteStatList);
        return MathUtil.computeStats(jitterMsValues);
    }

    private List<Float> collectJitterValues(List<ReceiverRtcpStat> remoteStatList) {
        List<Float> jitterMsValues = new ArrayList<Float>();
        for (ReceiverRtcpStat remoteStat : remoteStatList) {
            jitterMsValues.add(remoteStat.getCurrentInterarrivalJitterMs());
        }
        return jitterMsValues;
    }

    /**
     * Packet and byte counts come from the newest local snapshot because they are running totals.
     */
    private DirectionalStat buildRxStat(List<ClientRtcpStat> localStatList) {
        ClientRtcpStat lastLocal = localStatList.get(localStatList.size() - 1);
        MathStats jitterStats = computeLocalJitterStats(localStatList);
        return new DirectionalStat(lastLocal.getTotalInputPackets(),
                lastLocal.getTotalInputBytes(),
                computeWeightedLoss(localStatList),
                0, 0, 0, jitterStats, null, new Date().getTime());
    }

    /**
     * Weights each interval's loss by the packets received in it. For totals 100 and 300 with
     * losses of 20 and 50 permill, the result is 100 × 20 / 1000 = 2 plus 200 × 50 / 1000 = 10,
     * giving 12.
     */
    private float computeWeightedLoss(List<ClientRtcpStat> localStatList) {
        float weightedlossProgress = 0;
        long prevPackets = 0;
        for (ClientRtcpStat localStat : localStatList) {
            // The packet delta is computed as a long and then multiplied by a float, so the
            // division by 1000 is done in float arithmetic.
            weightedlossProgress += (localStat.getTotalInputPackets() - prevPackets) * localStat.getCurrentInputLossPermill() / 1000;
            prevPackets = localStat.getTotalInputPackets();
        }
        return weightedlossProgress;
    }

    /**
     * Uses the local view of incoming jitter, whereas TX jitter comes from the remote reports.
     */
    private MathStats computeLocalJitterStats(List<ClientRtcpStat> localStatList) {
        List<Float> jitterMsValues = new ArrayList<Float>();
        for (ClientRtcpStat localStat : localStatList) {
            jitterMsValues.add(localStat.getCurrentInputJitterMs());
        }
        return MathUtil.computeStats(jitterMsValues);
    }
}
