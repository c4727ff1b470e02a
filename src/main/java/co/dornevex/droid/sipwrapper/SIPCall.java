/*
 * Tracks one SIP call: fixed local and remote user URIs and a unique call identifier, plus a
 * mutable call state and incoming flag. Equality and hash code rest only on the identifier, so two
 * instances with the same identifier match in sets and maps whatever their state.
 */
package co.dornevex.droid.sipwrapper;

/**
 * Represents an instance of a SIP call
 */
public class SIPCall {

    /**
     * Stays false until setIncomingCall marks the call as incoming.
     */
    private boolean isIncomingCall = false;
    private final String localUserURI;
    private final String remoteUserURI;
    /**
     * Starts as UNKNOWN until setCallState moves it on.
     */
    private CallState callState = CallState.UNKNOWN;
    private final String uniqueCallIdentifier;

    private static final String AT = "@";
    private static final String SIP = "sip:";

    public SIPCall(String localSIPUser, String remoteSIPUser, String uniqueCallIdentifier) {
        this.localUserURI = localSIPUser;
        this.remoteUserURI = remoteSIPUser;
        this.uniqueCallIdentifier = uniqueCallIdentifier;
    }

    public boolean isIncomingCall() {
        return isIncomingCall;
    }

    public String getRemoteUserURI() {
        return remoteUserURI;
    }

    public String getLocalUserURI() {
        return localUserURI;
    }

    @SuppressWarnings("SimplifiableIfStatement")
	@Override
    public boolean equals(Object o) {
        if (this == o) {
			return true;
		} else if (!(o instanceof SIPCall)) {
			return false;
		}

        SIPCall sipCall = (SIPCall) o;

        // Two null identifiers count as equal, while a null and a non-null identifier do not.
        return !(uniqueCallIdentifier != null ? !uniqueCallIdentifier.equals(sipCall.uniqueCallIdentifier) :
                sipCall.uniqueCallIdentifier != null);
    }

    @Override
    public int hashCode() {
        // A null identifier hashes to 0, which keeps this consistent with equals treating two null
        // identifiers as equal.
        return uniqueCallIdentifier != null ? uniqueCallIdentifier.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "SIPCall{" +
                "remoteUserURI='" + remoteUserURI + '\'' +
                ", localUserURI='" + localUserURI + '\'' +
                ", callState=" + callState +
                ", isIncomingCall=" + isIncomingCall +
                ", uniqueCallIdentifier='" + uniqueCallIdentifier + '\'' +
                '}';
    }

    public void setCallState(CallState callState) {
        this.callState = callState;
    }

    public CallState getCallState() {
        return callState;
    }

    public void setIncomingCall(boolean isIncomingCall) {
        this.isIncomingCall = isIncomingCall;
    }

    public String getUniqueCallIdentifier() {
        return uniqueCallIdentifier;
    }
}
