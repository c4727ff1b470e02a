// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// An audio port of the conference bridge: a sound device, a call's audio or a tone generator. It
// keeps the ports it transmits to and its transmit level (1 is unchanged, 0 is silent); a call's
// audio port belongs to that call.
package org.pjsip.pjsua2;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AudioMedia extends Media {
    final Set<AudioMedia> sinks = new CopyOnWriteArraySet<>();
    final Call call;
    private volatile float txLevel = 1.0f;

    public AudioMedia() {
        this(null);
    }

    AudioMedia(Call call) {
        this.call = call;
    }

    public static AudioMedia typecastFromMedia(Media media) {
        return (AudioMedia) media;
    }

    public void startTransmit(AudioMedia sink) {
        sinks.add(sink);
    }

    public void adjustTxLevel(float level) {
        txLevel = level;
    }

    /** The level last set by adjustTxLevel. */
    public float getTxLevel() {
        return txLevel;
    }
}
