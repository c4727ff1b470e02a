/*
 * One local RTCP snapshot for a call, holding the codec, the sampling rate, cumulative input and
 * output counters, and the current input loss and jitter. StatAccumulator receives these through
 * EventBus and keeps them in arrival order. The last snapshot supplies the RX and TX packet and
 * byte totals. The whole series feeds the weighted RX loss and the local jitter statistics. The
 * first snapshot supplies the codec and sampling rate reported in CallStat.
 */
package co.dornevex.droid.sipwrapper.stat;

public class ClientRtcpStat {

    private final String sipCallId;
    private final boolean isAudio;
    private final String codec;

    private final int samplingRate;

    /**
     * These are running totals. StatAccumulator takes the final values as RX counts and uses the
     * growth in totalInputPackets between consecutive snapshots to weight each loss figure.
     */
    private final long totalInputPackets;
    private final long totalInputBytes;

    /**
     * Loss is in parts per thousand for the current interval; computeWeightedLoss divides it by
     * 1000, so 25 stands for 2.5% of packets.
     */
    private final float currentInputLossPermill;
    private final float currentInputJitterMs;

    /**
     * The outbound totals of the last snapshot become the TX packet and byte counts of the
     * CallStat.
     */
    private final long totalOutputBytes;
    private final long totalOutputPackets;

    public ClientRtcpStat(String sipCallId, boolean isAudio, String codec, int samplingRate, long totalInputPackets,
                          long totalInputBytes, float currentInputLossPermill, float currentInputJitterMs, long totalOutputBytes,
                          long totalOutputPackets) {
        this.sipCallId = sipCallId;
        this.isAudio = isAudio;
        this.codec = codec;
        this.samplingRate = samplingRate;
        this.totalInputPackets = totalInputPackets;
        this.totalInputBytes = totalInputBytes;
        this.currentInputLossPermill = currentInputLossPermill;
        this.currentInputJitterMs = currentInputJitterMs;
        this.totalOutputBytes = totalOutputBytes;
        this.totalOutputPackets = totalOutputPackets;
    }

    public long getTotalInputPackets() {
        return totalInputPackets;
    }

    public long getTotalInputBytes() {
        return totalInputBytes;
    }

    public float getCurrentInputLossPermill() {
        return currentInputLossPermill;
    }

    public float getCurrentInputJitterMs() {
        return currentInputJitterMs;
    }

    public long getTotalOutputBytes() {
        return totalOutputBytes;
    }

    public long getTotalOutputPackets() {
        return totalOutputPackets;
    }

    public String getCodec() {
        return codec;
    }

    public int getSamplingRate() {
        return samplingRate;
    }

    @Override
    public String toString() {
        return "ClientRtcpStat{" +
                "sipCallId='" + sipCallId + '\'' +
                ", isAudio=" + isAudio +
                ", totalInputPackets=" + totalInputPackets +
                ", totalInputBytes=" + totalInputBytes +
                ", currentInputLossPermill=" + currentInputLossPermill +
                ", currentInputJitterMs=" + currentInputJitterMs +
                ", totalOutputBytes=" + totalOutputBytes +
                ", totalOutputPackets=" + totalOutputPackets +
                ", codec='" + codec + '\'' +
                ", samplingRate=" + samplingRate +
                '}';
    }
}
