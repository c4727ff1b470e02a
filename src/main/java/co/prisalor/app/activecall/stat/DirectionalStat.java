package co.prisalor.app.activecall.stat;

/**
 * Counters and statistics for one direction (receive or transmit) of a call's media stream.
 */
public class DirectionalStat
{
  /**
   * + `packets`: Total number of packets.
   + `bytes`: Total number of bytes.
   + `loss`: Total number of lost packets.
   + `discard`: Total number of discarded packets.
   + `reorder`: Total number of packets arrived out of order.
   + `duplicate`: Total number of packets received more than once.
   + `jitter`: Min, max, mean and latest packet jitter.
   + `loss_period`: Min, max, mean and latest packet-loss period.
   *
   */

  long _packets;
  long _bytes;
  long _loss;
  long _discard;
  long _reorder;
  long _duplicate;
  MathStats _jitter;
  MathStats _lossPeriod;

  /**
   * Not exposed by a getter and not copied into DirectionalStatReport.
   */
  long _lastUpdateTimestamp; //unix millitime

  public DirectionalStat(long packets, long bytes, long loss, long discard, long reorder, long duplicate, MathStats
      jitter, MathStats lossPeriod, long lastUpdateTimestamp)
  {
    _packets = packets;
    _bytes = bytes;
    _loss = loss;
    _discard = discard;
    _reorder = reorder;
    _duplicate = duplicate;
    _jitter = jitter;
    _lossPeriod = lossPeriod;
    _lastUpdateTimestamp = lastUpdateTimestamp;
  }

  public MathStats getLossPeriod(){return _lossPeriod;}

  public MathStats getJitter(){return _jitter;}

  public long getDuplicate(){return _duplicate;}

  public long getReorder(){return _reorder;}

  public long getDiscard(){return _discard;}

  public long getLoss(){return _loss;}

  public long getBytes(){return _bytes;}

  public long getPackets(){return _packets;}

  @Override public String toString()
  {
    return "DirectionalStat{" +
        "_packets=" + _packets +
        ", _bytes=" + _bytes +
        ", _loss=" + _loss +
        ", _discard=" + _discard +
        ", _reorder=" + _reorder +
        ", _duplicate=" + _duplicate +
        ", _jitter=" + _jitter +
        ", _lossPeriod=" + _lossPeriod +
        ", _lastUpdateTimestamp=" + _lastUpdateTimestamp +
        '}';
  }
}
