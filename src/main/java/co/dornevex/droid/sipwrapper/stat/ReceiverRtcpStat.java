/*
 * One remote RTCP report for a call, as seen by the far end. It holds that side's cumulative
 * packet loss plus its current interarrival jitter and round-trip time. StatAccumulator uses the
 * first report's call id as the CallStat identifier and the last report's loss as the TX loss.
 * Across all reports it computes the TX jitter and RTT statistics.
 */
package co.dornevex.droid.sipwrapper.stat;

public class ReceiverRtcpStat {

    private final String sipCallId;

    /**
     * This is a cumulative count; only the value in the last report reaches the TX
     * DirectionalStat.
     */
    private final long totalPacketsLost;

    private final float currentInterarrivalJitterMs;
    /**
     * StatUtils.dropOutlierRtt produces a copy with this set to 0 when it exceeds 50000.
     */
    private final float currentRoundtripTimeMs;

    public ReceiverRtcpStat(String sipCallId, long totalPacketsLost, float currentInterarrivalJitterMs, float currentRoundtripTimeMs) {
        this.sipCallId = sipCallId;
        this.totalPacketsLost = totalPacketsLost;
        this.currentInterarrivalJitterMs = currentInterarrivalJitterMs;
        this.currentRoundtripTimeMs = currentRoundtripTimeMs;
    }

    public String getSipCallId() {
        return sipCallId;
    }

    public long getTotalPacketsLost() {
        return totalPacketsLost;
    }

    public float getCurrentInterarrivalJitterMs() {
        return currentInterarrivalJitterMs;
    }

    public float getCurrentRoundtripTimeMs() {
        return currentRoundtripTimeMs;
    }

    @Override
    public String toString() {
        return "ReceiverRtcpStat{" +
                "sipCallId='" + sipCallId + '\'' +
                ", totalPacketsLost=" + totalPacketsLost +
                ", currentInterarrivalJitterMs=" + currentInterarrivalJitterMs +
                ", currentRoundtripTimeMs=" + currentRoundtripTimeMs +
                '}';
    }
}
