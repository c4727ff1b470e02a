/*
 * Gson-serialized per-call report that combines the RX and TX directional reports, the RTT
 * statistics and the CPU usage, keyed by a guid and the call identifier.
 * StatToReportConverter.toDetailedReport builds it.
 */
package co.dornevex.droid.sipwrapper.stat;

import com.google.gson.annotations.SerializedName;

public class DetailedStatsReport {

    @SerializedName("guid")
    protected String guid;

    @SerializedName("call_identifier")
    protected String id;

    @SerializedName("RX")
    protected DirectionalStatReport rx;

    @SerializedName("TX")
    protected DirectionalStatReport tx;

    @SerializedName("RTT")
    protected MathStatReport rtt;

    /**
     * This value is copied as passed in, with no scaling applied.
     */
    @SerializedName("cpu_usage")
    protected double cpuUsageFraction;

    public DetailedStatsReport(String guid, String id, DirectionalStatReport rx, DirectionalStatReport tx, MathStatReport rtt, double cpuUsageFraction) {
        this.guid = guid;
        this.id = id;
        this.rx = rx;
        this.tx = tx;
        this.rtt = rtt;
        this.cpuUsageFraction = cpuUsageFraction;
    }
}
