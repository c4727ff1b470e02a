// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// A running statistic; getLast is its latest sample.
package org.pjsip.pjsua2;

public class MathStat {
    private final int last;

    MathStat(int last) {
        this.last = last;
    }

    public int getLast() {
        return last;
    }
}
