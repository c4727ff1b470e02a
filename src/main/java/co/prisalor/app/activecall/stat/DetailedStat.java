/*
 * Pairs a CallStat with the network type and CPU usage measured alongside it; SummaryStat extends
 * it with call duration and addresses.
 */
package co.prisalor.app.activecall.stat;

public class DetailedStat
{
  private final CallStat _callStat;

  private final String _networkType;

  private final double _cpuUsageInFraction;

  public DetailedStat(CallStat callStat, String networkType, double cpuUsageInFraction)
  {
    _callStat = callStat;
    _networkType = networkType;
    _cpuUsageInFraction = cpuUsageInFraction;
  }

  public CallStat getCallStat(){return _callStat;}

  public String getNetworkType(){return _networkType;}

  public double getCpuUsageInFraction(){return _cpuUsageInFraction;}

  /**
   * Includes the nested CallStat's own toString output.
   */
  @Override public String toString()
  {
    return "DetailedStat{" +
        "_callStat=" + _callStat +
        ", _networkType='" + _networkType + '\'' +
        ", _cpuUsageInFraction=" + _cpuUsageInFraction +
        '}';
  }
}
