/*
 * Converts MathStats into JSON-ready doubles, dividing min, max, mean and last by a scale factor.
 */
package co.prisalor.app.activecall.stat;

import com.google.gson.annotations.SerializedName;

public class MathStatReport
{
  @SerializedName("min") double _min;
  @SerializedName("max") double _max;
  @SerializedName("mean") double _mean;
  @SerializedName("last") double _last;
  @SerializedName("deviation") double _n;

  /**
   * With a unitsScale of 1000.0, a max of 2500 becomes 2.5; a unitsScale of zero would give
   * infinite or NaN results.
   */
  public MathStatReport(MathStats stats, double unitsScale)
  {
    _min = stats.getMin() / unitsScale;
    _max = stats.getMax() / unitsScale;
    _mean = stats.getMean() / unitsScale;
    _last = stats.getLast() / unitsScale;
    _n = stats.getN(); //should not be scaled
  }

  /**
   * Uses a scale of 1.0, so values keep their original units, and maps a null input to a null
   * report.
   */
  public static MathStatReport fromStats(MathStats mathStats)
  {
    if(mathStats == null) return null;
    else return new MathStatReport(mathStats, 1.0);
  }
}
