/*
 * A process-wide cache of assets keyed by assetKey, shared through one static instance. getAsset
 * answers from the cache; otherwise it runs a single-asset search through AssetList.fetch and then
 * reads the map again.
 */
package com.allavel.common;

import android.app.Application;

import com.allavel.docapp.InterfaceConstants;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 已取得的视频, 以 assetKey 为键
 */
public class VideoAssetMap {

	private static final String TAG = "VideoAssetMap";
	private static final VideoAssetMap instance = new VideoAssetMap();

	private final Map<String, VideoAsset> assets = new HashMap<String, VideoAsset>();

	public static VideoAssetMap instance() {
		return instance;
	}

	synchronized void put(VideoAsset asset) {
		// Assets without a key are ignored.
		if (asset.getAssetKey() != null) {
			assets.put(asset.getAssetKey(), asset);
		}
	}

	/**
	 * 已有的视频, 否则按 assetKey 从搜索服务器取得; 没有时为 null
	 */
	public VideoAsset getAsset(String assetKey, String assetType, Application app) {
		if (assetKey == null) {
			return null;
		}
		synchronized (this) {
			if (assets.containsKey(assetKey)) {
				return assets.get(assetKey);
			}
		}
		// The fetch runs outside the lock so a slow request does not block put or other lookups.
		// The second read returns whatever was stored for the key meanwhile, or null.
		try {
			String url = InterfaceConstants.SINGLEASSETSERVICEPREFIX + "&fq=key%3A" + URLEncoder.encode(assetKey, "UTF-8");
			AssetList.fetch(app, url);
		} catch (Exception e) {
			Log.v(TAG, "getAsset " + assetKey + " failed: " + e);
		}
		synchronized (this) {
			return assets.get(assetKey);
		}
	}
}
