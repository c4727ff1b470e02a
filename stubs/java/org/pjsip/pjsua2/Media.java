// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// A media port of the engine's conference bridge.
package org.pjsip.pjsua2;

public class Media {
}
