// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// A snapshot of a call: its SIP Call-ID, the URIs, the INVITE state, the last status code and the
// media. A call that has had no response yet has no last status code, and reading it throws as the
// binding does for code 0.
package org.pjsip.pjsua2;

public class CallInfo {
    private final String callIdString;
    private final String localUri;
    private final String remoteUri;
    private final pjsip_inv_state state;
    private final pjsip_status_code lastStatusCode;
    private final CallMediaInfoVector media;

    CallInfo(String callIdString, String localUri, String remoteUri, pjsip_inv_state state,
             pjsip_status_code lastStatusCode, CallMediaInfoVector media) {
        this.callIdString = callIdString;
        this.localUri = localUri;
        this.remoteUri = remoteUri;
        this.state = state;
        this.lastStatusCode = lastStatusCode;
        this.media = media;
    }

    public String getCallIdString() {
        return callIdString;
    }

    public String getLocalUri() {
        return localUri;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public pjsip_status_code getLastStatusCode() {
        if (lastStatusCode == null) {
            throw new IllegalArgumentException("No enum class pjsip_status_code with value 0");
        }
        return lastStatusCode;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }

    public void delete() {
    }
}
