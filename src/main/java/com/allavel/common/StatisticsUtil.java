/*
 * Reports a page view by requesting the statistics address with the app's package name and the
 * activity's class name, off the calling thread.
 */
package com.allavel.common;

import android.app.Activity;

/**
 * 页面使用统计, 发送到统计服务器
 */
public class StatisticsUtil {

	private static final String TAG = "StatisticsUtil";

	public static void updateCount(Activity activity) {
		try {
			// Both values are URL-encoded, and any failure is logged instead of thrown to the
			// page.
			send(BaseInterfaceConstants.STATISTICSURL + "?packageName=" + StringUtil.urlEncode(activity.getPackageName())
					+ "&page=" + StringUtil.urlEncode(activity.getClass().getSimpleName()));
		} catch (Exception e) {
			Log.v(TAG, "updateCount failed: " + e);
		}
	}

	/**
	 * 在后台线程中请求该地址
	 */
	static void send(final String url) {
		// Each call starts its own thread, and the response text is discarded.
		new Thread() {
			public void run() {
				try {
					StringUtil.getStringFromURL(url);
				} catch (Exception e) {
					Log.v(TAG, "send " + url + " failed: " + e);
				}
			}
		}.start();
	}
}
