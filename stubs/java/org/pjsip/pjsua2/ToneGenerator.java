// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// A tone generator port. Its digit map starts as the standard DTMF frequency pairs; the digits it
// plays reach the calls whose audio it transmits to, as in-band DTMF.
package org.pjsip.pjsua2;

public class ToneGenerator extends AudioMedia {
    private static final int[] ROWS = {697, 770, 852, 941};
    private static final int[] COLUMNS = {1209, 1336, 1477, 1633};
    private static final String KEYS = "123A456B789C*0#D";

    private ToneDigitMapVector digitMap;

    public void createToneGenerator() {
        digitMap = new ToneDigitMapVector();
        for (int i = 0; i < KEYS.length(); i++) {
            digitMap.add(new ToneDigitMapDigit(String.valueOf(KEYS.charAt(i)), ROWS[i / 4], COLUMNS[i % 4]));
        }
    }

    public ToneDigitMapVector getDigitMap() {
        checkCreated();
        ToneDigitMapVector copy = new ToneDigitMapVector();
        copy.addAll(digitMap);
        return copy;
    }

    public void setDigitMap(ToneDigitMapVector digitMap) {
        checkCreated();
        this.digitMap = digitMap;
    }

    public void play(ToneDescVector tones, boolean loop) {
        checkCreated();
    }

    public void playDigits(ToneDigitVector digits, boolean loop) {
        checkCreated();
        for (ToneDigit digit : digits) {
            for (AudioMedia sink : sinks) {
                if (sink.call != null) {
                    sink.call.receiveDtmf(digit.getDigit());
                }
            }
        }
    }

    public void stop() {
    }

    public void delete() {
        digitMap = null;
        sinks.clear();
    }

    private void checkCreated() {
        if (digitMap == null) {
            throw new IllegalStateException("tone generator not created");
        }
    }
}
