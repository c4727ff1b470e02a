/*
 * Immutable pairing of a stream id with the LoginError that says why login on that stream failed.
 */
package to.talk.stream.packets;

import to.talk.stream.objects.LoginError;

public class StreamFailureInfo {
    private final String streamId;
    private final LoginError error;

    public StreamFailureInfo(String streamId, LoginError error) {
        this.streamId = streamId;
        this.error = error;
    }

    public String getStreamId() {
        return streamId;
    }

    public LoginError getError() {
        return error;
    }
}
