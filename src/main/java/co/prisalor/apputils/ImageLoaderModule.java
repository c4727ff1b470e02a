package co.prisalor.apputils;

import android.content.Context;
import android.graphics.Bitmap;

import co.prisalor.utils.bitmap.BitmapCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley ImageLoader that the NetworkImageViews load their pictures through, over a
 * shared request queue and an in-memory bitmap cache. init must run before getInstance.
 */
public class ImageLoaderModule {
    private static ImageLoaderModule instance;

    private final ImageLoader imageLoader;

    private ImageLoaderModule(Context context) {
        final BitmapCache<String> cache = new BitmapCache<>();
        imageLoader = new ImageLoader(Volley.newRequestQueue(context), new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static void init(Context context) {
        instance = new ImageLoaderModule(context.getApplicationContext());
    }

    public static ImageLoaderModule getInstance() {
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
