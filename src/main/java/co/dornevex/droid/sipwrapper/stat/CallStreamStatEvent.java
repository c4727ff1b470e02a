/*
 * Wraps one CallStat snapshot in a single object that can be delivered as an event.
 */
package co.dornevex.droid.sipwrapper.stat;

public class CallStreamStatEvent {
    private CallStat callStat;

    public CallStreamStatEvent(CallStat callStat) {
        this.callStat = callStat;
    }

    public CallStat getCallStat() {
        return callStat;
    }
}
