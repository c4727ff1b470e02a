/*
 * Registration state kept on a SipAccount, which starts at UNKNOWN.
 */
package co.dornevex.droid.sipwrapper;

public enum RegistrationState {
    REGISTERED,
    FAILURE,
    UNKNOWN,
}
