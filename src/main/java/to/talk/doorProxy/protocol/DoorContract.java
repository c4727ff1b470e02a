/*
 * Lists the door protocol message types; each @SerializedName value is the type string Gson writes
 * and reads on the wire, for example "s:start" for STREAM_START.
 */
package to.talk.doorProxy.protocol;

import com.google.gson.annotations.SerializedName;

public class DoorContract {
    public enum Type {
        @SerializedName("ping") PING,
        @SerializedName("pong") PONG,
        @SerializedName("s:start") STREAM_START,
        @SerializedName("s:end") STREAM_END,
        @SerializedName("s:packet") STREAM_PACKET,
        @SerializedName("debugInfo") DEBUG_INFO,
        @SerializedName("error") ERROR,
        @SerializedName("o:packet") OMS_PACKET
    }
}
