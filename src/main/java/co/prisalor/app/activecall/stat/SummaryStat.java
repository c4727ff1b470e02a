/*
 * Adds the call's duration and CallAddresses to a DetailedStat.
 */
package co.prisalor.app.activecall.stat;

import co.dornevex.droid.sipwrapper.CallAddresses;

public class SummaryStat extends DetailedStat
{
  private final long _duration;

  private final CallAddresses _callAddresses;

  public SummaryStat(CallStat callStat, String networkType, double cpuUsageInFraction, long duration, CallAddresses
      callAddresses)
  {
    super(callStat, networkType, cpuUsageInFraction);
    _duration = duration;
    _callAddresses = callAddresses;
  }

  public CallAddresses getCallAddresses(){return _callAddresses;}

  public long getDuration(){return _duration;}

  /**
   * Prints only the two added fields; the inherited call stat, network type and CPU usage are left
   * out.
   */
  @Override public String toString()
  {
    return "SummaryStat{" +
        "_duration=" + _duration +
        ", _callAddresses=" + _callAddresses +
        '}';
  }
}
