// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// The sound device: the microphone (capture) and speaker (playback) ports.
package org.pjsip.pjsua2;

public class AudDevManager {
    private final AudioMedia capture = new AudioMedia();
    private final AudioMedia playback = new AudioMedia();

    public AudioMedia getCaptureDevMedia() {
        return capture;
    }

    public AudioMedia getPlaybackDevMedia() {
        return playback;
    }
}
