/*
 * Quality figures for one direction of a call's media stream. They cover packet and byte totals, a
 * loss value, discard, reorder and duplicate counts, jitter and loss-period statistics, and a
 * build timestamp. StatAccumulator fills one for RX and one for TX. DirectionalStatReport copies
 * every field except the timestamp into serializable form.
 */
package co.dornevex.droid.sipwrapper.stat;

public class DirectionalStat {
    long packets;
    long bytes;
    /**
     * Loss means different things per direction as StatAccumulator fills it. For RX it is a
     * weighted estimate of lost packets. For TX it is the remote side's cumulative lost-packet
     * count.
     */
    float loss;
    /**
     * StatAccumulator passes zero for discard, reorder and duplicate, and passes null for
     * lossPeriod.
     */
    long discard;
    long reorder;
    long duplicate;
    MathStats jitter;
    MathStats lossPeriod;
    /**
     * Holds the epoch milliseconds from Date.getTime() taken when StatAccumulator built this stat.
     */
    long lastUpdateTimestamp;

    public DirectionalStat(long packets, long bytes, float loss, long discard, long reorder, long duplicate, MathStats jitter, MathStats lossPeriod, long lastUpdateTimestamp) {
        this.packets = packets;
        this.bytes = bytes;
        this.loss = loss;
        this.discard = discard;
        this.reorder = reorder;
        this.duplicate = duplicate;
        this.jitter = jitter;
        this.lossPeriod = lossPeriod;
        this.lastUpdateTimestamp = lastUpdateTimestamp;
    }

    public MathStats getLossPeriod() {
        return lossPeriod;
    }

    public MathStats getJitter() {
        return jitter;
    }

    public long getDuplicate() {
        return duplicate;
    }

    public long getReorder() {
        return reorder;
    }

    public long getDiscard() {
        return discard;
    }

    public float getLoss() {
        return loss;
    }

    public long getBytes() {
        return bytes;
    }

    public long getPackets() {
        return packets;
    }

    @Override
    public String toString() {
        return "DirectionalStat{" +
                "packets=" + packets +
                ", bytes=" + bytes +
                ", loss=" + loss +
                ", discard=" + discard +
                ", reorder=" + reorder +
                ", duplicate=" + duplicate +
                ", jitter=" + jitter +
                ", lossPeriod=" + lossPeriod +
                ", lastUpdateTimestamp=" + lastUpdateTimestamp +
                '}';
    }
}
