/*
 * Pairs a stream id with its credential, serialised through IJson, and Gson accepts both plain and
 * underscore-prefixed field names when reading. Stream ids are a user prefix plus an underscore
 * and a random UUID, and the prefix can be split back out. Equality and hashing use only the
 * stream id.
 */
package to.talk.stream.objects;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;
import java.util.regex.Pattern;

import to.talk.doorProxy.protocol.IJson;
import to.talk.stream.Credential;

public class StreamInfo extends IJson {
    private static final String UNDERSCORE = "_";
    private static final Pattern PATTERN = Pattern.compile(UNDERSCORE);

    @SerializedName(alternate = "_streamId", value = "streamId")
    private final String streamId;

    @SerializedName(alternate = "_credentials", value = "credentials")
    private Credential credentials;

    /// Parses streamId and returns corresponding userId
    public static String extractStreamId(String streamId) {
        // Returns the text before the first underscore, so "u1_abc" gives "u1"; an id with no
        // underscore comes back whole.
        return PATTERN.split(streamId)[0];
    }

    public static String appendUniqueSuffix(String streamId) {
        // Each call gives a new id: for "u1" the result is "u1_" plus a random UUID, which
        // extractStreamId maps back to "u1".
        return streamId + UNDERSCORE + UUID.randomUUID();
    }

    public StreamInfo(String streamId, Credential credential) {
        this.streamId = streamId;
        this.credentials = credential;
    }

    public String getUserId() {
        return credentials.getJidString();
    }

    public String getStreamId() {
        return streamId;
    }

    public void setAuthToken(String authToken) {
        // The credential is rebuilt, not changed: jid and password are kept and only the token is
        // replaced.
        Credential.Jid jid = credentials.getJid();
        String password = credentials.getPassword();
        this.credentials = new Credential(jid, password, authToken);
    }

    public Credential getCredentials() {
        return credentials;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StreamInfo that = (StreamInfo) o;
        // Credentials are ignored, so two infos with the same stream id but different tokens are
        // equal.
        return streamId != null ? streamId.equals(that.streamId) : that.streamId == null;
    }

    @Override
    public int hashCode() {
        return streamId != null ? streamId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "StreamInfo{" +
                "streamId='" + streamId + '\'' +
                ", credentials=" + credentials +
                '}';
    }
}
