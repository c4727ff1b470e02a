/*
 * Gson-serializable copy of a DirectionalStat, with snake_case keys. The jitter and loss-period
 * statistics are converted through MathStatReport.fromStats.
 */
package co.dornevex.droid.sipwrapper.stat;

import com.google.gson.annotations.SerializedName;

public class DirectionalStatReport {
    @SerializedName("packets")
    long packets;
    @SerializedName("bytes")
    long bytes;
    @SerializedName("loss")
    float loss;
    @SerializedName("discard")
    long discard;
    @SerializedName("reorder")
    long reorder;
    @SerializedName("duplicate")
    long duplicate;
    @SerializedName("jitter")
    MathStatReport jitter;
    @SerializedName("loss_period")
    MathStatReport lossPeriod;

    /**
     * stat must be non-null. lastUpdateTimestamp is not carried over, and a null jitter or
     * lossPeriod stays null after fromStats.
     */
    public DirectionalStatReport(DirectionalStat stat) {
        this.packets = stat.getPackets();
        this.bytes = stat.getBytes();
        this.loss = stat.getLoss();
        this.discard = stat.getDiscard();
        this.reorder = stat.getReorder();
        this.duplicate = stat.getDuplicate();
        this.jitter = MathStatReport.fromStats(stat.getJitter());
        this.lossPeriod = MathStatReport.fromStats(stat.getLossPeriod());
    }
}
