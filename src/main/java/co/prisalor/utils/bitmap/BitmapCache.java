package co.prisalor.utils.bitmap;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * A class describing a cache of bitmaps. If its full it lets go off the Least Recently Used bitmap.
 */
public class BitmapCache <T> extends LruCache<T, Bitmap> {

	public BitmapCache() {
		// LruCache takes its maximum size in the same unit that sizeOf returns, here kilobytes.
		super(getCacheSizeInKb());
	}

    private static int getCacheSizeInKb() {
        // For example, a 64 MB heap limit gives 65536 KB, so the cache may hold 8192 KB of
        // bitmaps.
        final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024L);
        return maxMemoryKb / 8;
    }

    @Override
    protected int sizeOf(T key, Bitmap bitmap) {
        return bitmapSizeInKb(key, bitmap);
    }

    protected int bitmapSizeInKb(T key, Bitmap bitmap) {
        // Integer division, so a bitmap under 1 KB counts as 0 toward the limit.
        return bitmap.getByteCount() / 1024;
    }
}
