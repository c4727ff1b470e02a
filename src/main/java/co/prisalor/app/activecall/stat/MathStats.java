/*
 * Holds integer summary values for a series of samples: minimum, maximum, last, mean and sample
 * count N, as produced by MathUtil.computeStats.
 */
package co.prisalor.app.activecall.stat;

public class MathStats
{
  private int _min;
  private int _max;
  private int _last;
  private int _mean;
  private int _N;

  /**
   * The mean is an integer, so it carries no fractional part.
   */
  public MathStats(int min, int max, int last, int mean, int n)
  {
    _min = min;
    _max = max;
    _last = last;
    _mean = mean;
    _N = n;
  }

  public int getMin(){return _min;}

  public int getMax(){return _max;}

  public int getLast(){return _last;}

  public int getMean(){return _mean;}

  public int getN(){return _N;}

  @Override public String toString()
  {
    return "MathStats{" +
        "_min=" + _min +
        ", _max=" + _max +
        ", _last=" + _last +
        ", _mean=" + _mean +
        ", _N=" + _N +
        '}';
  }
}
