/*
 * Loads images by URL, with an in-memory cache on a shared static instance. A cached bitmap is
 * returned at once. Otherwise loadBitmap returns null, downloads and decodes the image on a new
 * thread, caches it and posts the callback to the main thread's Looper.
 */
package com.allavel.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片加载: 已加载的图片保存在内存中; 其他的在后台线程中加载, 加载后在主线程中交给回调
 */
public class AsyncImageLoader {

	private static final String TAG = "AsyncImageLoader";
	private static final AsyncImageLoader instance = new AsyncImageLoader();

	private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback1 {
		void imageLoaded(Bitmap bitmap, String imageUrl);
	}

	public static AsyncImageLoader instance() {
		return instance;
	}

	/**
	 * @return 已加载的图片, 没有时为 null; 加载完成后交给 callback
	 */
	public Bitmap loadBitmap(final String imageUrl, final ImageCallback1 callback) {
		// A null URL returns null and starts no load, so the callback is never called.
		if (imageUrl == null) {
			return null;
		}
		// The cache is locked because worker threads write to it while callers read.
		synchronized (cache) {
			if (cache.containsKey(imageUrl)) {
				return cache.get(imageUrl);
			}
		}
		new Thread() {
			public void run() {
				try {
					InputStream in = new URL(imageUrl).openStream();
					final Bitmap bitmap;
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
					// An undecodable stream caches nothing and calls no callback, so a later call
					// for the same URL tries again.
					if (bitmap == null) {
						return;
					}
					synchronized (cache) {
						cache.put(imageUrl, bitmap);
					}
					handler.post(new Runnable() {
						public void run() {
							callback.imageLoaded(bitmap, imageUrl);
						}
					});
				} catch (Exception e) {
					// Network and stream failures are only logged, and the callback is not called.
					Log.v(TAG, "load " + imageUrl + " failed: " + e);
				}
			}
		}.start();
		return null;
	}
}
