/*
 * Gson-serializable form of MathStats. It can optionally divide the values by a scale factor.
 */
package co.dornevex.droid.sipwrapper.stat;

import com.google.gson.annotations.SerializedName;

public class MathStatReport {
    @SerializedName("min")
    double min;
    @SerializedName("max")
    double max;
    @SerializedName("mean")
    double mean;
    @SerializedName("last")
    double last;
    @SerializedName("deviation")
    double deviation;

    /**
     * Divides min, max, mean and last by scale. With the scale of 1 used by fromStats, values pass
     * through unchanged, so a mean of 12.5 stays 12.5.
     */
    public MathStatReport(MathStats stats, double scale) {
        this.min = stats.getMin() / scale;
        this.max = stats.getMax() / scale;
        this.mean = stats.getMean() / scale;
        this.last = stats.getLast() / scale;
        this.deviation = stats.getDeviation();//WARNING: no scaling here!
    }

    public static MathStatReport fromStats(MathStats stats) {
        // A null MathStats yields null instead of throwing.
        return stats == null ? null : new MathStatReport(stats, 1);
    }
}
