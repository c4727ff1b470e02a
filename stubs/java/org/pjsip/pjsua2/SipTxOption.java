// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// Extra content of an outgoing SIP request: its headers.
package org.pjsip.pjsua2;

public class SipTxOption {
    private SipHeaderVector headers = new SipHeaderVector();

    public SipHeaderVector getHeaders() {
        return headers;
    }

    public void setHeaders(SipHeaderVector headers) {
        this.headers = headers;
    }
}
