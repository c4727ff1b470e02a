/*
 * Snapshot of one call's media quality at a moment in time. It holds receive and transmit
 * DirectionalStat blocks, round-trip-time MathStats, the codec and sampling rate of the first
 * local RTCP snapshot, and a timestamp. StatAccumulator.createCallStat builds it, and
 * StatToReportConverter reads it through its getters to produce the Gson reports. The timestamp is
 * copied on the way in and on the way out, so the stored Date cannot be changed from outside. The
 * other fields have no setters.
 */
package co.dornevex.droid.sipwrapper.stat;

import java.util.Date;

public class CallStat {

    private String callIdentifier;
    private DirectionalStat rx;
    private DirectionalStat tx;
    private MathStats rtt;
    private final long samplingRate;
    private final String codecName;
    private Date time;

    public CallStat(String callIdentifier, DirectionalStat rx, DirectionalStat tx, MathStats rtt, String codecName, long samplingRate, Date time) {
        this.callIdentifier = callIdentifier;
        this.rx = rx;
        this.tx = tx;
        this.rtt = rtt;
        this.codecName = codecName;
        this.samplingRate = samplingRate;
        // Copies the caller's Date so later changes to it do not alter this snapshot; a null time
        // throws NullPointerException here.
        this.time = new Date(time.getTime());
    }

    public String getCallIdentifier() {
        return callIdentifier;
    }

    public DirectionalStat getRx() {
        return rx;
    }

    public DirectionalStat getTx() {
        return tx;
    }

    public MathStats getRtt() {
        return rtt;
    }

    public long getSamplingRate() {
        return samplingRate;
    }

    public String getCodecName() {
        return codecName;
    }

    public Date getTime() {
        // Returns a fresh copy so callers cannot mutate the stored timestamp.
        return new Date(time.getTime());
    }

    @Override
    public String toString() {
        return "CallStat{" +
                "codecName='" + codecName + '\'' +
                ", samplingRate=" + samplingRate +
                ", callIdentifier='" + callIdentifier + '\'' +
                ", rx=" + rx +
                ", tx=" + tx +
                ", rtt=" + rtt +
                ", time=" + time +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CallStat)) return false;

        CallStat callStat = (CallStat) o;

        if (samplingRate != callStat.samplingRate) return false;
        // callIdentifier is dereferenced without a null check, here and in hashCode, so it must be
        // non-null.
        if (!callIdentifier.equals(callStat.callIdentifier)) return false;
        if (codecName != null ? !codecName.equals(callStat.codecName) : callStat.codecName != null)
            return false;
        if (rtt != null ? !rtt.equals(callStat.rtt) : callStat.rtt != null) return false;
        if (rx != null ? !rx.equals(callStat.rx) : callStat.rx != null) return false;
        if (tx != null ? !tx.equals(callStat.tx) : callStat.tx != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = codecName != null ? codecName.hashCode() : 0;
        // Folds the 64-bit samplingRate into an int by XORing its high and low 32-bit halves, the
        // same mix Long.hashCode uses.
        result = 31 * result + (int) (samplingRate ^ (samplingRate >>> 32));
        result = 31 * result + callIdentifier.hashCode();
        result = 31 * result + (rx != null ? rx.hashCode() : 0);
        result = 31 * result + (tx != null ? tx.hashCode() : 0);
        result = 31 * result + (rtt != null ? rtt.hashCode() : 0);
        result = 31 * result + (time != null ? time.hashCode() : 0);
        return result;
    }
}
