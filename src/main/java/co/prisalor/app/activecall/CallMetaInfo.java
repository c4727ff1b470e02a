/*
 * Mutable per-call record: the SIP call is fixed at construction, while state, start time and end
 * time stay null until CallManager sets them during the call's transitions.
 */
package co.prisalor.app.activecall;

import co.dornevex.droid.sipwrapper.SIPCall;

public class CallMetaInfo {
  private final SIPCall sipCall;
  private AppCallState appCallState;
  private Long startTimeInMillis;
  private Long endTimeInMillis;

  public CallMetaInfo(SIPCall sipCall) {
    this.sipCall = sipCall;
  }

  public SIPCall getSipCall() {
    return sipCall;
  }

  public AppCallState getState() {
    return appCallState;
  }

  public Long getStartTime() {
    return startTimeInMillis;
  }

  public Long getEndTime() {
    return endTimeInMillis;
  }

  public void setState(AppCallState appCallState) {
    this.appCallState = appCallState;
  }

  public void setStartTime(Long startTimeInMillis) {
    this.startTimeInMillis = startTimeInMillis;
  }

  public void setEndTime(Long endTimeInMillis) {
    this.endTimeInMillis = endTimeInMillis;
  }
}
