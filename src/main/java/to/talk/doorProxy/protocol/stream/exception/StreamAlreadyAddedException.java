/*
 * Checked exception thrown when startStream receives an id that is already open.
 */
package to.talk.doorProxy.protocol.stream.exception;

public class StreamAlreadyAddedException extends Exception {
    public StreamAlreadyAddedException(String streamId) {
        super("Stream already added : " + streamId);
    }
}
