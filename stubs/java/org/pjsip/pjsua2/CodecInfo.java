// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// A codec of the engine: its id ("name/clock rate/channels") and priority; 0 disables it.
package org.pjsip.pjsua2;

public class CodecInfo {
    private final String codecId;
    private final int bitrate;
    private short priority;

    CodecInfo(String codecId, int bitrate, short priority) {
        this.codecId = codecId;
        this.bitrate = bitrate;
        this.priority = priority;
    }

    public String getCodecId() {
        return codecId;
    }

    public short getPriority() {
        return priority;
    }

    void setPriority(short priority) {
        this.priority = priority;
    }

    int getBitrate() {
        return bitrate;
    }
}
