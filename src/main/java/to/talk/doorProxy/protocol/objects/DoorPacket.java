/*
 * Holds one door protocol message in the shape Gson reads and writes: a type, a stream id, a body,
 * a target entity and optional user-agent info. Gson can use the no-argument constructor when it
 * parses incoming packets, and the other two constructors build outgoing packets, with or without
 * uaInfo.
 */
package to.talk.doorProxy.protocol.objects;

import com.google.gson.annotations.SerializedName;

import to.talk.doorProxy.protocol.DoorContract;
import to.talk.doorProxy.protocol.IJson;

public class DoorPacket extends IJson {
    private String body;
    private String id;
    private DoorContract.Type type;
    private String entity;
    /**
     * Serialized under the hyphenated key "ua-info", which cannot be a Java field name.
     */
    @SerializedName("ua-info")
    private String uaInfo;

    public DoorPacket() {
    }

    public DoorPacket(DoorContract.Type type, String body, String id, String entity) {
        this.body = body;
        this.id = id;
        this.type = type;
        this.entity = entity;
    }

    public DoorPacket(DoorContract.Type type, String body, String id, String entity, String uaInfo) {
        this.body = body;
        this.id = id;
        this.type = type;
        this.entity = entity;
        this.uaInfo = uaInfo;
    }

    public DoorContract.Type getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    /**
     * Leaves out uaInfo and prints the other four fields in quotes, including a null type as
     * 'null'.
     */
    @Override
    public String toString() {
        return "DoorPacket{" +
                "body='" + body + '\'' +
                ", id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", entity='" + entity + '\'' +
                '}';
    }
}
