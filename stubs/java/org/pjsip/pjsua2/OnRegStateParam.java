// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// Argument of Account.onRegState: the registrar's status code.
package org.pjsip.pjsua2;

public class OnRegStateParam {
    private final pjsip_status_code code;

    OnRegStateParam(pjsip_status_code code) {
        this.code = code;
    }

    public pjsip_status_code getCode() {
        return code;
    }
}
