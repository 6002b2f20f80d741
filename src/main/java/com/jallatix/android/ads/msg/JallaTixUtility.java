/*
 * Writes a debug log line; String.valueOf turns a null message into "null".
 */
package com.jallatix.android.ads.msg;

import android.util.Log;

public class JallaTixUtility {

	public static void DebugLog(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
