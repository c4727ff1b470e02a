package co.prisalor.utils;

import android.media.ToneGenerator;

public class DtmfUtils {

    private static final int NO_TONE = -1;

    /**
     * The ToneGenerator DTMF tone of a dial-pad key ("0"-"9", "*", "#"), or -1 for any other text.
     */
    public static int getTone(String key) {
        switch (key) {
            case "*":
                return ToneGenerator.TONE_DTMF_S;
            case "#":
                return ToneGenerator.TONE_DTMF_P;
            default:
                if (key.length() == 1 && key.charAt(0) >= '0' && key.charAt(0) <= '9') {
                    // TONE_DTMF_0 .. TONE_DTMF_9 are the values 0 .. 9
                    return ToneGenerator.TONE_DTMF_0 + (key.charAt(0) - '0');
                }
                return NO_TONE;
        }
    }
}
