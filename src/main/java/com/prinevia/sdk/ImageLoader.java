/*
 * loadImage returns a cached bitmap at once. On a miss it records the URL the view wants and
 * downloads on an AsyncTask, decoding and scaling in the background and delivering in
 * onPostExecute on the main thread. Caching works only after addImageCache has run; without it,
 * every call downloads again.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/** Loads channel icons from their URLs into ImageViews, scaled to a square of the given size. */
public class ImageLoader {

	private final int imageSize;
	private ImageCache imageCache;
	/**
	 * Both flags are read only when a download finishes. While either is true, finished results
	 * are dropped without being cached, and running downloads carry on.
	 */
	private boolean exitTasksEarly;
	private boolean pauseWork;
	/** The URL each view waits for: a view reused for another URL drops the older load. */
	private final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();

	public ImageLoader(Context context, int imageSize) {
		this.imageSize = imageSize;
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams params) {
		imageCache = new ImageCache(params);
	}

	public void setImageFadeIn(boolean fadeIn) {
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		this.exitTasksEarly = exitTasksEarly;
	}

	public void setPauseWork(boolean pauseWork) {
		this.pauseWork = pauseWork;
	}

	public void closeCache() {
		if (imageCache != null) {
			imageCache.clear();
		}
	}

	public void loadImage(final String url, final ImageView imageView) {
		Bitmap cached = imageCache == null ? null : imageCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		pending.put(imageView, url);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream in = new URL(url).openStream();
					try {
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						// Both sides are scaled to imageSize, so the aspect ratio is not kept: a
						// 200×100 logo at imageSize 64 becomes 64×64.
						return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, imageSize, imageSize, true);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					// Any failure yields null, which is never cached, so a later call tries again.
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null || exitTasksEarly || pauseWork) {
					return;
				}
				if (imageCache != null) {
					// The bitmap is stored before the view check, so a result the view no longer
					// wants still serves later requests.
					imageCache.put(url, bitmap);
				}
				if (url.equals(pending.get(imageView))) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}.execute();
	}
}
