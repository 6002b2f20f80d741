/*
 * Copies the four values a list row needs from a VideoAsset at construction. The display name is
 * resolved once through the Application, and no reference to the asset is kept.
 */
package com.allavel.common;

import android.app.Application;

/**
 * 列表中显示的视频
 */
public class SimpleVideoAsset {

	private final String assetKey;
	private final String assetType;
	private final String bigImageUrl;
	private final String displayName;

	public SimpleVideoAsset(VideoAsset asset, Application app) {
		assetKey = asset.getAssetKey();
		assetType = asset.getAssetType();
		bigImageUrl = asset.getBigImageUrl();
		displayName = asset.getDisplayName(app);
	}

	public String getAssetKey() {
		return assetKey;
	}

	public String getAssetType() {
		return assetType;
	}

	public String getBigImageUrl() {
		return bigImageUrl;
	}

	public String getDisplayName() {
		return displayName;
	}
}
