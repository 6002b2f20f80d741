package com.allavel.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 一页搜索结果
 */
public class AssetList {

	private final List<VideoAsset> list = new ArrayList<VideoAsset>();
	private int totalResultCount;

	public List getList() {
		return list;
	}

	void add(VideoAsset asset) {
		list.add(asset);
	}

	public VideoAsset get(int i) {
		return list.get(i);
	}

	public int getCurrentItemCount() {
		return list.size();
	}

	public int getTotalResultCount() {
		return totalResultCount;
	}

	void setTotalResultCount(int totalResultCount) {
		this.totalResultCount = totalResultCount;
	}
}
