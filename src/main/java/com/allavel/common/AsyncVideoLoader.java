/*
 * Downloads video files to given temporary paths, one thread per file, and reports start,
 * throttled progress, completion or failure to a VideoCallback. Active downloads are kept in
 * loads, keyed by temporary path, so stopLoading can halt one and updateVideoCallback can redirect
 * its reports. An entry leaves the map on stop, success or failure. In Wi-Fi-only mode off Wi-Fi,
 * no thread starts, and networkStatus and then videoLoadingFailed run on the caller's thread.
 */
package com.allavel.common;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 视频文件下载: 每个文件在自己的线程中下载到临时文件, 通过 VideoCallback 报告开始, 进度,
 * 完成或失败. 设置了仅在Wi-Fi下下载而当前不是Wi-Fi时, 报告网络状态并作为失败.
 */
public class AsyncVideoLoader {

	private static final String TAG = "AsyncVideoLoader";
	private static final AsyncVideoLoader instance = new AsyncVideoLoader();
	/**
	 * 两次进度报告之间至少相隔的毫秒数
	 */
	private static final long PROGRESS_INTERVAL = 500;

	public interface VideoCallback {
		void videoInitialized(CacheFile cache, String videoUrl);

		void videoBufferProgressChanged(Long newBufferSize, String videoUrl);

		void videoLoaded(CacheFile cache, String videoUrl);

		void videoLoadingFailed(Exception e, String videoUrl, String filePath);

		void networkStatus(String message);
	}

	/**
	 * 正在下载的文件: 临时文件路径与文件总大小
	 */
	public static class CacheFile {
		public String cachePath;
		public long fileSize;
	}

	/**
	 * State of one download, shared by the worker thread and other callers. callback and stopped
	 * are volatile so that a swap or a stop made elsewhere is seen by the worker.
	 */
	private class Load {
		final CacheFile cache = new CacheFile();
		volatile VideoCallback callback;
		volatile boolean stopped;
	}

	private final Map<String, Load> loads = new HashMap<String, Load>();

	public static AsyncVideoLoader instance() {
		return instance;
	}

	public void loadVideo(final String videoUrl, final String refererPage, final String tmpFilePath, VideoCallback callback, Application app) {
		if (PreferenceSetting.getDownloadByWifi(app) && !onWifi(app)) {
			callback.networkStatus("wifi");
			callback.videoLoadingFailed(new IOException("not on Wi-Fi"), videoUrl, tmpFilePath);
			return;
		}
		final Load load = new Load();
		load.cache.cachePath = tmpFilePath;
		load.callback = callback;
		synchronized (loads) {
			// A second load to the same path replaces this entry. remove compares identity, so the
			// older thread finishing does not drop the newer entry.
			loads.put(tmpFilePath, load);
		}
		new Thread() {
			public void run() {
				try {
					download(load, videoUrl, refererPage);
				} catch (Exception e) {
					Log.v(TAG, "load " + videoUrl + " failed: " + e);
					// A stopped download reports nothing, even when the stop itself led to the
					// exception.
					if (!load.stopped) {
						remove(load);
						load.callback.videoLoadingFailed(e, videoUrl, tmpFilePath);
					}
				}
			}
		}.start();
	}

	private void download(Load load, String videoUrl, String refererPage) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(videoUrl).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		if (refererPage != null) {
			conn.setRequestProperty("Referer", refererPage);
		}
		try {
			// Any status outside 2xx fails the load before videoInitialized, e.g. 404 / 100 is 4.
			if (conn.getResponseCode() / 100 != 2) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + videoUrl);
			}
			// When the server sends no length, getContentLength gives -1, and the completeness
			// check below is then skipped.
			load.cache.fileSize = conn.getContentLength();
			load.callback.videoInitialized(load.cache, videoUrl);
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(load.cache.cachePath);
			long loaded = 0;
			long reported = System.currentTimeMillis();
			try {
				byte[] buffer = new byte[8192];
				for (int n; !load.stopped && (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
					loaded += n;
					// Progress is reported at most once per PROGRESS_INTERVAL, and no final
					// progress call follows the loop; videoLoaded comes instead.
					if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL) {
						reported = System.currentTimeMillis();
						load.callback.videoBufferProgressChanged(loaded, videoUrl);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (load.stopped) {
				// A stop returns quietly and leaves the partial file at cachePath.
				return;
			}
			// With a known size, e.g. 600 bytes read of 1000 expected, the load fails as
			// incomplete.
			if (load.cache.fileSize > 0 && loaded != load.cache.fileSize) {
				throw new IOException("incomplete " + videoUrl + ": " + loaded + "/" + load.cache.fileSize);
			}
			remove(load);
			load.callback.videoLoaded(load.cache, videoUrl);
		} finally {
			conn.disconnect();
		}
	}

	private void remove(Load load) {
		synchronized (loads) {
			if (loads.get(load.cache.cachePath) == load) {
				loads.remove(load.cache.cachePath);
			}
		}
	}

	private static boolean onWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Counts as Wi-Fi only for a connected active network of Wi-Fi type; no manager or no
		// active network counts as not on Wi-Fi.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 停止下载该临时文件, 不再报告
	 */
	public void stopLoading(String tmpFilePath) {
		synchronized (loads) {
			// Removing the entry first makes the worker's own remove a no-op. The stopped flag
			// ends its loop after the current read.
			Load load = loads.remove(tmpFilePath);
			if (load != null) {
				load.stopped = true;
			}
		}
	}

	/**
	 * 正在下载该临时文件时, 改由 callback 接收报告
	 * @return 正在下载的文件, 没有时为 null
	 */
	public CacheFile updateVideoCallback(String tmpFilePath, VideoCallback callback) {
		synchronized (loads) {
			Load load = loads.get(tmpFilePath);
			if (load == null) {
				return null;
			}
			load.callback = callback;
			return load.cache;
		}
	}
}
