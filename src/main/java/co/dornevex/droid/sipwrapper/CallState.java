package co.dornevex.droid.sipwrapper;

/**
 * Every new SIPCall starts in UNKNOWN.
 */
public enum CallState {
    /**
     * Unknown/inactive call state
     */
    UNKNOWN,
    /**
     * Incoming call ringing
     */
    RINGING,
    /**
     * Call is being initialized
     */
    CONNECTING,
    /**
     * Call in progress
     */
    CONFIRMED,
    /**
     * Call disconnected
     */
    DISCONNECTED
}
