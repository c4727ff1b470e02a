/*
 * Pairs a call's unique identifier with the CallState it has entered. Both values are set once in
 * the constructor and read back through getters.
 */
package co.dornevex.droid.sipwrapper.events;

import co.dornevex.droid.sipwrapper.CallState;

public class CallStateChangeEvent {
    private String uniqueCallId;
    private CallState callState;

    public CallStateChangeEvent(String uniqueCallId, CallState callState) {
        this.uniqueCallId = uniqueCallId;
        this.callState = callState;
    }

    public String getUniqueCallId() {
        return uniqueCallId;
    }

    public CallState getCallState() {
        return callState;
    }
}
