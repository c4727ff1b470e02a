// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// Options of a call operation: the status code to answer or hang up with, and the headers to send.
package org.pjsip.pjsua2;

public class CallOpParam {
    private pjsip_status_code statusCode;
    private SipTxOption txOption = new SipTxOption();

    public void setStatusCode(pjsip_status_code statusCode) {
        this.statusCode = statusCode;
    }

    public pjsip_status_code getStatusCode() {
        return statusCode;
    }

    public void setTxOption(SipTxOption txOption) {
        this.txOption = txOption;
    }
}
