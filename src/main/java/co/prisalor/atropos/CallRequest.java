/*
 * Holds a request id, a list of numbers and a timestamp.
 */
package co.prisalor.atropos;

import java.util.Arrays;
import java.util.List;

public class CallRequest {
    public final String id;
    public final List<String> number;
    public final long timestamp;

    public CallRequest(String id, List<String> number, long timestamp) {
        this.id = id;
        this.number = number;
        this.timestamp = timestamp;
    }

    /**
     * The hash depends only on the id, so two requests with the same id hash alike whatever their
     * numbers or timestamps are.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "PendingCallRequest{" +
                "id='" + id + '\'' +
                ", number='" + Arrays.toString(number.toArray()) + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
