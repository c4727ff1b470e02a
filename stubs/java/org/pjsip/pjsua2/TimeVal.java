// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// A time in seconds and milliseconds; a new one is zero.
package org.pjsip.pjsua2;

public class TimeVal {
    private final long sec;
    private final long msec;

    public TimeVal() {
        this(0);
    }

    TimeVal(long millis) {
        this.sec = millis / 1000;
        this.msec = millis % 1000;
    }

    public long getSec() {
        return sec;
    }

    public long getMsec() {
        return msec;
    }
}
