// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// One digit of a tone generator's digit map and its two frequencies.
package org.pjsip.pjsua2;

public class ToneDigitMapDigit {
    private final String digit;
    private final int freq1;
    private final int freq2;

    ToneDigitMapDigit(String digit, int freq1, int freq2) {
        this.digit = digit;
        this.freq1 = freq1;
        this.freq2 = freq2;
    }

    public String getDigit() {
        return digit;
    }

    public int getFreq1() {
        return freq1;
    }

    public int getFreq2() {
        return freq2;
    }
}
