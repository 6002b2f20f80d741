/*
 * Immutable snapshot of five VideoAsset values taken at construction, so later changes to the
 * asset do not reach it. Passing a null asset throws NullPointerException.
 */
package com.allavel.common;

/**
 * 收藏的纪录片
 */
public class FavoriteAsset {

	private final long assetId;
	private final String assetType;
	private final String assetKey;
	private final String assetName;
	private final String bigImageUrl;

	public FavoriteAsset(VideoAsset asset) {
		assetId = asset.getAssetId();
		assetType = asset.getAssetType();
		assetKey = asset.getAssetKey();
		assetName = asset.getAssetName();
		bigImageUrl = asset.getBigImageUrl();
	}

	public long getAssetId() {
		return assetId;
	}

	public String getAssetType() {
		return assetType;
	}

	public String getAssetKey() {
		return assetKey;
	}

	public String getAssetName() {
		return assetName;
	}

	public String getBigImageUrl() {
		return bigImageUrl;
	}
}
