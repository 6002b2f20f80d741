/*
 * Holds one asset's metadata, either a whole documentary or one episode, and derives its display
 * name. Whether it is an episode comes only from itemId. The number shown comes from showTime for
 * type 12 and from assetIdX otherwise.
 */
package com.allavel.common;

import android.app.Application;

/**
 * 视频(纪录片或其中一集). assetKey 为 "assetId_itemId", 纪录片本身的 itemId 为 0.
 */
public class VideoAsset {

	/**
	 * These fields are package-private, so classes in com.allavel.common can fill the ones that
	 * have no setter.
	 */
	String assetKey;
	long assetId;
	long itemId;
	long assetIdX;
	String assetType;
	String type;
	String assetName;
	String assetCode;
	String assetDirector;
	String assetActor;
	String assetDescription;
	String category;
	int assetYear;
	String showTime;
	String bigImageUrl;
	String smallPhotoImageUrl;

	public String getAssetKey() {
		return assetKey;
	}

	public void setAssetKey(String assetKey) {
		this.assetKey = assetKey;
	}

	public long getAssetId() {
		return assetId;
	}

	public void setAssetId(long assetId) {
		this.assetId = assetId;
	}

	public long getItemId() {
		return itemId;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	/**
	 * 第几集
	 */
	public long getAssetIdX() {
		return assetIdX;
	}

	public String getAssetType() {
		return assetType;
	}

	public void setAssetType(String assetType) {
		this.assetType = assetType;
	}

	public String getType() {
		return type;
	}

	public String getAssetName() {
		return assetName;
	}

	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	public String getAssetCode() {
		return assetCode;
	}

	public void setAssetCode(String assetCode) {
		this.assetCode = assetCode;
	}

	public String getAssetDirector() {
		return assetDirector;
	}

	public String getAssetActor() {
		return assetActor;
	}

	public String getAssetDescription() {
		return assetDescription;
	}

	public String getCategory() {
		return category;
	}

	public int getAssetYear() {
		return assetYear;
	}

	public String getShowTime() {
		return showTime;
	}

	public String getBigImageUrl() {
		return bigImageUrl;
	}

	public void setBigImageUrl(String bigImageUrl) {
		this.bigImageUrl = bigImageUrl;
	}

	public String getSmallPhotoImageUrl() {
		return smallPhotoImageUrl;
	}

	/**
	 * 纪录片本身, 而不是其中的一集
	 */
	public boolean isParentAsset() {
		return itemId == 0;
	}

	/**
	 * 显示的名字: 纪录片为其名字, 一集为名字加集数(类型12为期, 15为讲)
	 */
	public String getDisplayName(Application app) {
		// A null name gives an empty base, so an episode still shows its number.
		String name = assetName == null ? "" : assetName.trim();
		if (isParentAsset()) {
			return name;
		}
		// For example, name X with showTime 35 gives "X 第35期"; type 15 with assetIdX 3 gives "X
		// 第3讲"; any other type gives "X 第3集".
		if ("12".equals(assetType)) {
			return name + " 第" + showTime + "期";
		} else if ("15".equals(assetType)) {
			return name + " 第" + assetIdX + "讲";
		}
		return name + " 第" + assetIdX + "集";
	}
}
