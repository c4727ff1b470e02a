// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// A tone: two frequencies, its on and off times and volume.
package org.pjsip.pjsua2;

public class ToneDesc {
    private short freq1;
    private short freq2;
    private short onMsec;
    private short offMsec;
    private short volume;

    public void setFreq1(short freq1) {
        this.freq1 = freq1;
    }

    public void setFreq2(short freq2) {
        this.freq2 = freq2;
    }

    public void setOn_msec(short onMsec) {
        this.onMsec = onMsec;
    }

    public void setOff_msec(short offMsec) {
        this.offMsec = offMsec;
    }

    public void setVolume(short volume) {
        this.volume = volume;
    }
}
