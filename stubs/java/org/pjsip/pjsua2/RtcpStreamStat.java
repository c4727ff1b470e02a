// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// One direction of a stream: packets, bytes and packets lost so far, the jitter, and the time of the
// last RTCP report.
package org.pjsip.pjsua2;

public class RtcpStreamStat {
    private final TimeVal update;
    private final long pkt;
    private final long bytes;
    private final long loss;
    private final MathStat jitterUsec;

    RtcpStreamStat(TimeVal update, long pkt, long bytes, long loss, MathStat jitterUsec) {
        this.update = update;
        this.pkt = pkt;
        this.bytes = bytes;
        this.loss = loss;
        this.jitterUsec = jitterUsec;
    }

    public TimeVal getUpdate() {
        return update;
    }

    public long getPkt() {
        return pkt;
    }

    public long getBytes() {
        return bytes;
    }

    public long getLoss() {
        return loss;
    }

    public MathStat getJitterUsec() {
        return jitterUsec;
    }
}
