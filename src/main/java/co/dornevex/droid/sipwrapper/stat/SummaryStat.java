/*
 * Extends DetailedStat with the call's duration and its CallAddresses. Both are fixed at
 * construction and readable through getters.
 */
package co.dornevex.droid.sipwrapper.stat;

import co.dornevex.droid.sipwrapper.CallAddresses;

public class SummaryStat extends DetailedStat {
    private final long duration;
    private final CallAddresses callAddresses;

    public SummaryStat(CallStat callStat, String networkType, double cpuUsageInFraction, long duration, CallAddresses callAddresses) {
        super(callStat, networkType, cpuUsageInFraction);
        this.duration = duration;
        this.callAddresses = callAddresses;
    }

    public CallAddresses getCallAddresses() {
        return callAddresses;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return "SummaryStat{" +
                "duration=" + duration +
                ", callAddresses=" + callAddresses +
                '}';
    }
}
