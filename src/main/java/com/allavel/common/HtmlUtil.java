/*
 * Sends one watch or download count for an asset to ASSETSTATISTICSURL. The string parameters are
 * URL-encoded and the numeric ids are written as they are.
 */
package com.allavel.common;

import android.content.Context;

/**
 * 视频观看与下载的统计
 */
public class HtmlUtil {

	private static final String TAG = "HtmlUtil";

	/**
	 * @param action "1" 观看, "2" 下载
	 */
	public static void statistics(String assetType, long assetId, long itemId, String platform, String appcode, String action, Context context) {
		try {
			StatisticsUtil.send(BaseInterfaceConstants.ASSETSTATISTICSURL + "?assetType=" + StringUtil.urlEncode(assetType)
					+ "&assetId=" + assetId + "&itemId=" + itemId + "&platform=" + StringUtil.urlEncode(platform)
					+ "&appcode=" + StringUtil.urlEncode(appcode) + "&action=" + StringUtil.urlEncode(action));
		} catch (Exception e) {
			// Any failure in encoding or sending is logged and swallowed, so the caller never sees
			// it.
			Log.v(TAG, "statistics failed: " + e);
		}
	}
}
