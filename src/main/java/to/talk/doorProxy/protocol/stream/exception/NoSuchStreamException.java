/*
 * Checked exception whose message names the missing id and lists the ids open at that moment.
 */
package to.talk.doorProxy.protocol.stream.exception;

import java.util.Set;

public class NoSuchStreamException extends Exception {

    public NoSuchStreamException(String streamId, Set<String> streams) {
        super(streamId + " does not exist. Available streams : " + streams);
    }
}
