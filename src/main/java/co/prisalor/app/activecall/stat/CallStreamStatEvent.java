/*
 * Carries one CallStat as an event payload; the getter returns the same instance it was given.
 */
package co.prisalor.app.activecall.stat;

public class CallStreamStatEvent
{
  private CallStat _callStat;

  public CallStreamStatEvent(CallStat callStat)
  {
    _callStat = callStat;
  }

  public CallStat getCallStat(){return _callStat;}
}
