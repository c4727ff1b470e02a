/*
 * Turns a CallStat into the Gson report objects. Its RX, TX and RTT parts go through
 * DirectionalStatReport and MathStatReport. The summary form also carries the call addresses,
 * codec, sampling rate and duration, and the detailed form does not.
 */
package co.dornevex.droid.sipwrapper.stat;

import co.dornevex.droid.sipwrapper.CallAddresses;

public class StatToReportConverter {
    public static SummaryStatsReport toSummaryReport(CallStat callStat, long duration, String guid, CallAddresses callAddresses, double cpuUsageFraction) {
        // A null callAddresses yields a null addresses section instead of throwing. callStat and
        // its rx and tx must be non-null.
        CallAddressesStatReport callAddressesStatReport = callAddresses != null ? new CallAddressesStatReport(callAddresses) : null;
        return new SummaryStatsReport(guid, callStat.getCallIdentifier(), new DirectionalStatReport(callStat.getRx()), new DirectionalStatReport(callStat.getTx()), callAddressesStatReport, MathStatReport.fromStats(callStat.getRtt()),
                callStat.getCodecName(), callStat.getSamplingRate(), duration, cpuUsageFraction);
    }

    public static DetailedStatsReport toDetailedReport(CallStat callStat, String guid, double cpuUsageFraction) {
        // Builds the same RX, TX and RTT parts as the summary, without addresses, codec, sampling
        // rate or duration.
        return new DetailedStatsReport(guid, callStat.getCallIdentifier(), new DirectionalStatReport(callStat.getRx()), new DirectionalStatReport(callStat.getTx()), MathStatReport.fromStats(callStat.getRtt()), cpuUsageFraction);
    }
}
