/*
 * Immutable result of a stream authentication, pairing the stream id with the auth token issued
 * for it.
 */
package to.talk.stream.packets;

public class StreamAuthResult {
    private final String streamId;
    private final String authToken;

    public StreamAuthResult(String streamId, String authToken) {
        this.streamId = streamId;
        this.authToken = authToken;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getAuthToken() {
        return authToken;
    }
}
