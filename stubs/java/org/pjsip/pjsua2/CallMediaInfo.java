// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// One media of a call: its index, type and status.
package org.pjsip.pjsua2;

public class CallMediaInfo {
    private final long index;
    private final pjmedia_type type;
    private final pjsua_call_media_status status;

    CallMediaInfo(long index, pjmedia_type type, pjsua_call_media_status status) {
        this.index = index;
        this.type = type;
        this.status = status;
    }

    public long getIndex() {
        return index;
    }

    public pjmedia_type getType() {
        return type;
    }

    public pjsua_call_media_status getStatus() {
        return status;
    }
}
