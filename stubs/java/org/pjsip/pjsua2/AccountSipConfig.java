// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// SIP settings of an account: credentials and the proxies its requests go through.
package org.pjsip.pjsua2;

public class AccountSipConfig {
    private AuthCredInfoVector authCreds = new AuthCredInfoVector();
    private final StringVector proxies = new StringVector();

    public void setAuthCreds(AuthCredInfoVector authCreds) {
        this.authCreds = authCreds;
    }

    public StringVector getProxies() {
        return proxies;
    }
}
