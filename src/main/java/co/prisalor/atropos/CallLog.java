/*
 * Holds one entry of call history: the call's id, duration, cost, epoch time and call flow type.
 * Every field is final and set once by the constructor, and getCallHistory completes its future
 * with a list of these.
 */
package co.prisalor.atropos;

import co.prisalor.utils.app.constants.CallFlowType;

public class CallLog {

    final public String callId;

    final public float duration;

    final public float cost;

    final public long epochTime;
    final public CallFlowType callFlow;

    public CallLog(String callId, float duration, float cost, long epochTime, CallFlowType callFlow) {
        this.callId = callId;
        this.duration = duration;
        this.cost = cost;
        this.epochTime = epochTime;
        this.callFlow = callFlow;
    }

    @Override
    public String toString() {
        return "CallLog{" +
            "callId='" + callId + '\'' +
            ", duration=" + duration +
            ", cost=" + cost +
            ", epochTime=" + epochTime +
            ", callFlow=" + callFlow +
            '}';
    }

}
