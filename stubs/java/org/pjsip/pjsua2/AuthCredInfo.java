// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// A credential: scheme, realm, user name, data type (0 = plain password) and the data.
package org.pjsip.pjsua2;

public class AuthCredInfo {
    private final String scheme;
    private final String realm;
    private final String username;
    private final int dataType;
    private final String data;

    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.scheme = scheme;
        this.realm = realm;
        this.username = username;
        this.dataType = dataType;
        this.data = data;
    }
}
