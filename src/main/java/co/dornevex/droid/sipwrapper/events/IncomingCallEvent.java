/*
 * Carries the SIPCall it describes in a public final field that is set at construction.
 */
package co.dornevex.droid.sipwrapper.events;

import co.dornevex.droid.sipwrapper.SIPCall;

public class IncomingCallEvent {
    public final SIPCall call;

    public IncomingCallEvent(SIPCall call) {
        this.call = call;
    }
}
