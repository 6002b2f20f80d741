/*
 * Builds a web page address for an asset by appending its type and key as query parameters,
 * exactly as given and without URL encoding.
 */
package com.allavel.common;

import android.content.Context;

/**
 * 视频在网站上的页面地址, 用于分享的文字
 */
public class SiteViewUrl {

	public static String getAssetUrl4W(String assetType, String assetKey, Context context) {
		return "http://web.example/view.jsp?type=" + assetType + "&key=" + assetKey;
	}
}
