package co.prisalor.utils.bitmap;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * This {@link AsyncTask} decodes bitmap. Used to decode bitmaps off the UI thread.
 */
public class BitmapWorkerTask <T> extends AsyncTask<BitmapObject, Void, Bitmap> {

	/**
	 * Held weakly so a pending decode does not keep the view, and its activity, in memory.
	 */
	private final WeakReference<ImageView> imageViewReference;
	private final BitmapCache<T> cache;
	private final T key;
	private byte[] data;

	public BitmapWorkerTask(ImageView imageView, BitmapCache<T> cache, T key) {
		imageViewReference = new WeakReference<>(imageView);
		this.cache = cache;
		this.key = key;
	}

	@Override
	protected Bitmap doInBackground(BitmapObject... objects) {
		// Only the first argument is used, so execute must be given at least one BitmapObject.
		BitmapObject bitmapObject = objects[0];
		// Keeps the raw bytes so getData can return them after the decode, for example to compare
		// with a newer request.
		data = bitmapObject.getBytes();
		return BitmapUtils.decodeByteArray(bitmapObject.getBytes(), bitmapObject.getWidth(), bitmapObject.getHeight());
	}

	/**
	 * Shows the decoded bitmap, if this task is still the one bound to the ImageView, and caches it.
	 *
	 * @param bitmap
	 * 		decoded bitmap
	 */
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		displayBitmap(bitmap);
	}

	protected void displayBitmap(Bitmap bitmap){
		if (isCancelled()) {
			// A cancelled task neither shows nor caches its result.
			bitmap = null;
		}

		if (bitmap != null) {
			final ImageView imageView = imageViewReference.get();
			final BitmapWorkerTask bitmapWorkerTask = BitmapUtils.getBitmapWorkerTask(imageView);

			// A recycled view may have been bound to a newer task, so only the task currently
			// bound to the view may set its image. This stops an older, slower decode from
			// overwriting a newer one.
			if (this == bitmapWorkerTask && imageView != null) {
				imageView.setImageBitmap(bitmap);
			}

			// The bitmap is cached even if the view is gone or was rebound, so later requests for
			// this key can reuse it.
			if (cache != null){
				cache.put(key, bitmap);
			}
		}
	}

	public byte[] getData(){
		return data;
	}
}
