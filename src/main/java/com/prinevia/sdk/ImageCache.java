/*
 * A byte-limited in-memory LRU map from URL to bitmap, sized by ImageCacheParams. ImageLoader
 * stores each downloaded icon here and checks it before loading.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/** The channel icons already loaded, kept in memory. */
public class ImageCache {

	public static class ImageCacheParams {
		public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
		private int memCacheSize = 1024 * 1024;

		public ImageCacheParams(Context context, String diskCacheDirectoryName) {
		}

		public void setMemCacheSizePercent(float percent) {
			// Takes a fraction, not a percent: 0.25 with a 64 MB heap limit gives 16 MB. Call it
			// before the params reach the ImageCache constructor, which reads the size only once.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory());
		}
	}

	private final LruCache<String, Bitmap> memoryCache;

	ImageCache(ImageCacheParams params) {
		memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counting bytes makes the limit a byte budget.
				return bitmap.getByteCount();
			}
		};
	}

	Bitmap get(String url) {
		return memoryCache.get(url);
	}

	void put(String url, Bitmap bitmap) {
		memoryCache.put(url, bitmap);
	}

	void clear() {
		memoryCache.evictAll();
	}
}
