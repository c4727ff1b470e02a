/*
 * Flattens a DirectionalStat into Gson fields with snake_case keys, copying the six counters as
 * they are and turning jitter and loss period into MathStatReport objects.
 */
package co.prisalor.app.activecall.stat;

import com.google.gson.annotations.SerializedName;

public class DirectionalStatReport
{
  @SerializedName("packets") long _packets;
  @SerializedName("bytes") long _bytes;
  @SerializedName("loss") long _loss;
  @SerializedName("discard") long _discard;
  @SerializedName("reorder") long _reorder;
  @SerializedName("duplicate") long _duplicate;
  @SerializedName("jitter") MathStatReport _jitter;
  @SerializedName("loss_period") MathStatReport _lossPeriod;

  /**
   * The last update timestamp is not copied, so it never appears in the report, and a null jitter
   * or loss period becomes a null field.
   */
  public DirectionalStatReport(DirectionalStat stats)
  {
    _packets = stats.getPackets();
    _bytes = stats.getBytes();
    _loss = stats.getLoss();
    _discard = stats.getDiscard();
    _reorder = stats.getReorder();
    _duplicate = stats.getDuplicate();
    _jitter = MathStatReport.fromStats (stats.getJitter());
    _lossPeriod = MathStatReport.fromStats(stats.getLossPeriod());
  }
}
