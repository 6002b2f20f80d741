/*
 * Logs page entry and exit by the context's simple class name, as "onResume " or "onPause " plus
 * that name; nothing else is recorded.
 */
package com.allavel.common;

import android.content.Context;

/**
 * 页面统计. 统计服务不在本程序中, 这里只记下页面的进入和离开.
 */
public class MobclickAgentWrapper {

	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.v(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.v(TAG, "onPause " + context.getClass().getSimpleName());
	}
}
