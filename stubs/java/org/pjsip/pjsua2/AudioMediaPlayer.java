// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// A player of a sound file into the conference bridge.
package org.pjsip.pjsua2;

public class AudioMediaPlayer extends AudioMedia {
}
