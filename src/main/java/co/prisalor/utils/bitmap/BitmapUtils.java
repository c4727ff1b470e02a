package co.prisalor.utils.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class BitmapUtils {

    /**
     * Shows the image of the given bytes in the view: from the cache when it holds the key,
     * otherwise decoded off the UI thread, at most screen-sized, and then cached.
     */
    public static <T> void loadBitmap(Context context, byte[] bytes, ImageView imageView, BitmapCache<T> cache, T key) {
        Bitmap cached = cache.get(key);
        if (cached != null) {
            imageView.setTag(null);
            imageView.setImageBitmap(cached);
            return;
        }
        BitmapWorkerTask<T> task = new BitmapWorkerTask<>(imageView, cache, key);
        // The view remembers its latest task, so an older decode does not replace a newer image.
        imageView.setTag(task);
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        task.execute(new BitmapObject(bytes, screen.widthPixels, screen.heightPixels));
    }

    public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null && imageView.getTag() instanceof BitmapWorkerTask) {
            return (BitmapWorkerTask) imageView.getTag();
        }
        return null;
    }

    /**
     * Decodes the bytes, sampled down by powers of two while the image stays at least the given
     * size.
     */
    public static Bitmap decodeByteArray(byte[] bytes, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
}
