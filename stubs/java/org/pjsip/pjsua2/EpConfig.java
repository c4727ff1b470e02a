// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// Endpoint settings handed to Endpoint.libInit.
package org.pjsip.pjsua2;

public class EpConfig {
    private UaConfig uaConfig = new UaConfig();
    private LogConfig logConfig = new LogConfig();
    private MediaConfig medConfig = new MediaConfig();

    public UaConfig getUaConfig() {
        return uaConfig;
    }

    public LogConfig getLogConfig() {
        return logConfig;
    }

    public MediaConfig getMedConfig() {
        return medConfig;
    }

    public void setMedConfig(MediaConfig medConfig) {
        this.medConfig = medConfig;
    }
}
