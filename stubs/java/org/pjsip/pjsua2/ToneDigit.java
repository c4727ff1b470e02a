// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// A DTMF digit to play, with its on and off times and volume.
package org.pjsip.pjsua2;

public class ToneDigit {
    private char digit;
    private short onMsec;
    private short offMsec;
    private short volume;

    public void setDigit(char digit) {
        this.digit = digit;
    }

    public char getDigit() {
        return digit;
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
