/*
 * Holds a snapshot of a call's media statistics: call identifier, receive and transmit
 * DirectionalStat, round-trip MathStats, codec name, sampling rate and the moment it was taken.
 * StatAccumulator builds it, and StatToReportConverter reads it through the getters to produce
 * JSON reports.
 */
package co.prisalor.app.activecall.stat;

import java.util.Date;

public class CallStat
{
  private final String _codecName;

  private final long _samplingRate;

  private String _callIdentifier;
  private DirectionalStat _rx;
  private DirectionalStat _tx;
  private MathStats _rtt;
  private Date _time;

  public CallStat(String callIdentifier, DirectionalStat rx, DirectionalStat tx, MathStats rtt, String codecName, long
      samplingRate, Date time)
  {
    _callIdentifier = callIdentifier;
    _rx = rx;
    _tx = tx;
    _rtt = rtt;
    _codecName = codecName;
    _samplingRate = samplingRate;
    // Copies the Date so later changes to the caller's object do not alter this snapshot; time
    // must be non-null.
    _time = new Date(time.getTime());
  }

  public String getCallIdentifier(){return _callIdentifier; }

  public DirectionalStat getRx(){return _rx;}

  public DirectionalStat getTx(){return _tx;}

  public MathStats getRtt(){return _rtt;}

  public long getSamplingRate(){return _samplingRate;}

  public String getCodecName(){return _codecName;}

  /**
   * Returns a fresh copy for the same reason, so callers can never change the stored time.
   */
  public Date getTime(){return new Date(_time.getTime());}

  @Override public String toString()
  {
    return "CallStat{" +
        "_codecName='" + _codecName + '\'' +
        ", _samplingRate=" + _samplingRate +
        ", _callIdentifier='" + _callIdentifier + '\'' +
        ", _rx=" + _rx +
        ", _tx=" + _tx +
        ", _rtt=" + _rtt +
        ", _time=" + _time +
        '}';
  }

  /**
   * Two snapshots are equal when sampling rate, call identifier, codec, RTT and both directions
   * all match; codec, RTT, rx and tx also count as matching when both sides are null.
   */
  @Override public boolean equals(Object o)
  {
    if(this == o)
    {
      return true;
    }
    else if(o instanceof CallStat == false)
    {
      return false;
    }
    else
    {
      CallStat callStat = (CallStat) o;

      return _samplingRate == callStat._samplingRate &&
          _callIdentifier.equals(callStat._callIdentifier) &&
          (_codecName != null ? _codecName.equals(callStat._codecName) : callStat._codecName == null) &&
          (_rtt != null ? _rtt.equals(callStat._rtt) : callStat._rtt == null) &&
          (_rx != null ? _rx.equals(callStat._rx) : callStat._rx == null) &&
          (_tx != null ? _tx.equals(callStat._tx) : callStat._tx == null);
    }
  }

  /**
   * _time is left out, as in equals, so snapshots that compare equal have the same hash code.
   */
  @Override public int hashCode()
  {
    int result = _codecName != null ? _codecName.hashCode() : 0;
    result = 31 * result + (int) (_samplingRate ^ (_samplingRate >>> 32));
    result = 31 * result + _callIdentifier.hashCode();
    result = 31 * result + (_rx != null ? _rx.hashCode() : 0);
    result = 31 * result + (_tx != null ? _tx.hashCode() : 0);
    result = 31 * result + (_rtt != null ? _rtt.hashCode() : 0);
    return result;
  }
}
