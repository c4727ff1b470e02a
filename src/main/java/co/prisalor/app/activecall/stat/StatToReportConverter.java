/*
 * Turns a CallStat into Gson report objects: a summary report with codec, sampling rate, duration
 * and optional addresses, or a detailed report without them.
 */
package co.prisalor.app.activecall.stat;

import co.dornevex.droid.sipwrapper.CallAddresses;

public class StatToReportConverter
{
  /**
   * callStat and both its rx and tx must be non-null, since DirectionalStatReport reads them
   * directly. A null callAddresses leaves the addresses report null, and a null RTT yields a null
   * RTT report.
   */
  public static SummaryStatsReport toSummaryReport(CallStat callStat, long duration, String appGuid, CallAddresses
      callAddresses, double cpuUsageFraction)
  {
    CallAddressesStatReport addressesStatReport = null;

    if(callAddresses != null)
    {
      addressesStatReport = new CallAddressesStatReport(callAddresses);
    }

    return new SummaryStatsReport(
        appGuid,
        callStat.getCallIdentifier(),
        new DirectionalStatReport(callStat.getRx()),
        new DirectionalStatReport(callStat.getTx()),
        addressesStatReport,
        MathStatReport.fromStats(callStat.getRtt()),
        callStat.getCodecName(),
        callStat.getSamplingRate(),
        duration,

        cpuUsageFraction
    );
  }

  public static DetailedStatsReport toDetailedReport(CallStat callStat, String appGuid, double cpuUsageFraction)
  {
    return new DetailedStatsReport(appGuid,
        callStat.getCallIdentifier(),
        new DirectionalStatReport(callStat.getRx()),
        new DirectionalStatReport(callStat.getTx()),
        MathStatReport.fromStats(callStat.getRtt()),

        cpuUsageFraction
    );
  }
}
