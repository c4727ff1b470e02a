// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// Tones to play.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class ToneDescVector extends ArrayList<ToneDesc> {
}
