/*
 * Converts between an int and its four-byte big-endian form, so the most significant byte comes
 * first: 258 becomes bytes 0, 0, 1, 2 and back.
 */
package to.talk.doorProxy.socket.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteUtils {

    public static byte[] intToBytes(Integer value) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(value);
        return buffer.array();
    }

    /**
     * Reads only the first four bytes of the array; a shorter array throws
     * BufferUnderflowException.
     */
    public static int bytesToInt(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        bb.order(ByteOrder.BIG_ENDIAN);
        return bb.getInt();
    }
}
