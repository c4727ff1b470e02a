// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// Argument of Call.onCallState.
package org.pjsip.pjsua2;

public class OnCallStateParam {
}
