// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// RTCP statistics of a stream: what was received, what was sent, and the round-trip time.
package org.pjsip.pjsua2;

public class RtcpStat {
    private final RtcpStreamStat rxStat;
    private final RtcpStreamStat txStat;
    private final MathStat rttUsec;

    RtcpStat(RtcpStreamStat rxStat, RtcpStreamStat txStat, MathStat rttUsec) {
        this.rxStat = rxStat;
        this.txStat = txStat;
        this.rttUsec = rttUsec;
    }

    public RtcpStreamStat getRxStat() {
        return rxStat;
    }

    public RtcpStreamStat getTxStat() {
        return txStat;
    }

    public MathStat getRttUsec() {
        return rttUsec;
    }
}
