/*
 * Gson-serializable report holding the app guid, call identifier, receive and transmit reports,
 * RTT report and CPU usage, each under the JSON key in its annotation.
 */
package co.prisalor.app.activecall.stat;

import com.google.gson.annotations.SerializedName;

public class DetailedStatsReport
{
  /**
   * Fields are protected so SummaryStatsReport, which adds codec, duration and addresses, shares
   * them.
   */
  @SerializedName("guid") protected String _guid;
  @SerializedName("call_identifier") protected String _id;
  @SerializedName("RX") protected DirectionalStatReport _rx;
  @SerializedName("TX") protected DirectionalStatReport _tx;
  @SerializedName("RTT") protected MathStatReport _rtt;
  @SerializedName("cpu_usage") protected double _cpuUsageFraction;

  public DetailedStatsReport(String guid, String uuid, DirectionalStatReport rx, DirectionalStatReport tx, MathStatReport
      rtt, double cpuUsageFraction)
  {
    _guid = guid;
    _id = uuid;
    _rx = rx;
    _tx = tx;
    _rtt = rtt;
    _cpuUsageFraction = cpuUsageFraction;
  }
}
