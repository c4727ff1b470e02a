// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// A media stream of a call: the remote RTP and RTCP addresses ("host:port") and the codec.
package org.pjsip.pjsua2;

public class StreamInfo {
    private final String remoteRtpAddress;
    private final String remoteRtcpAddress;
    private final String codecName;
    private final long codecClockRate;

    StreamInfo(String remoteRtpAddress, String remoteRtcpAddress, String codecName, long codecClockRate) {
        this.remoteRtpAddress = remoteRtpAddress;
        this.remoteRtcpAddress = remoteRtcpAddress;
        this.codecName = codecName;
        this.codecClockRate = codecClockRate;
    }

    public String getRemoteRtpAddress() {
        return remoteRtpAddress;
    }

    public String getRemoteRtcpAddress() {
        return remoteRtcpAddress;
    }

    public String getCodecName() {
        return codecName;
    }

    public long getCodecClockRate() {
        return codecClockRate;
    }
}
