// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// Media settings of the endpoint.
package org.pjsip.pjsua2;

public class MediaConfig {
    private long ecTailLen = 200;

    public void setEcTailLen(long ecTailLen) {
        this.ecTailLen = ecTailLen;
    }
}
