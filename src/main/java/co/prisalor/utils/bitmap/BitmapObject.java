package co.prisalor.utils.bitmap;

/**
 * Encoded image bytes and the size to decode them for.
 */
public class BitmapObject {
    private final byte[] bytes;
    private final int width;
    private final int height;

    public BitmapObject(byte[] bytes, int width, int height) {
        this.bytes = bytes;
        this.width = width;
        this.height = height;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
