/*
 * Holds the SipAccount reference passed at construction, with registration state as its subject.
 */
package co.dornevex.droid.sipwrapper.events;

import co.dornevex.droid.sipwrapper.SipAccount;

public class RegistrationStateEvent {
    private SipAccount sipAccount;

    public RegistrationStateEvent(SipAccount sipAccount) {
        this.sipAccount = sipAccount;
    }
}
