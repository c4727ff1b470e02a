// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// Receives the engine's log lines; applications override write.
package org.pjsip.pjsua2;

public class LogWriter {
    public void write(LogEntry entry) {
    }
}
