/*
 * Bundles a CallStat with the network type and CPU usage that apply to it. SummaryStat extends it
 * with the call duration and addresses.
 */
package co.dornevex.droid.sipwrapper.stat;

public class DetailedStat {
    private final CallStat callStat;
    private final String networkType;
    /**
     * CPU usage is held as a fraction, not a percentage, and is stored exactly as given.
     */
    private final double cpuUsageInFraction;

    public DetailedStat(CallStat callStat, String networkType, double cpuUsageInFraction) {
        this.callStat = callStat;
        this.networkType = networkType;
        this.cpuUsageInFraction = cpuUsageInFraction;
    }

    public CallStat getCallStat() {
        return callStat;
    }

    public String getNetworkType() {
        return networkType;
    }

    public double getCpuUsageInFraction() {
        return cpuUsageInFraction;
    }

    @Override
    public String toString() {
        return "DetailedStat{" +
                "callStat=" + callStat +
                ", networkType='" + networkType + '\'' +
                ", cpuUsageInFraction=" + cpuUsageInFraction +
                '}';
    }
}
