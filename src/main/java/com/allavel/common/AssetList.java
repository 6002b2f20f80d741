/*
 * One page of search results. fetch downloads XML from a URL, and a SAX handler fills the list and
 * the total count through the package-private add and setTotalResultCount. fetchPage builds that
 * URL from a list address by rewriting its start offset and appending the download-source query
 * from the site configuration.
 */
package com.allavel.common;

import android.app.Application;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * 一页搜索结果
 */
public class AssetList {

	private final List<VideoAsset> list = new ArrayList<VideoAsset>();
	private int totalResultCount;

	/**
	 * Returns the live list behind this page as a raw List, so callers see later additions.
	 */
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

	/**
	 * 从搜索服务器取得并解析一页
	 */
	public static AssetList fetch(Application app, String url) throws Exception {
		AssetList assetList = new AssetList();
		InputStream in = new URL(url).openStream();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(in, new AssetListSaxHandler(app, assetList));
		} finally {
			// Closing in finally releases the connection stream even when parsing throws.
			in.close();
		}
		return assetList;
	}

	/**
	 * 列表地址 listUrl 中第 start 个起的一页, 只含可下载的片源
	 */
	public static AssetList fetchPage(Application app, String listUrl, int start) throws Exception {
		// Every "start=0" in the address becomes the requested offset, e.g. start 20 turns
		// "rows=10&start=0" into "rows=10&start=20". An address without that text keeps its own
		// offset.
		String url = listUrl.replace("start=0", "start=" + start);
		SystemConfigs systemConfigs = SystemConfigs.instance(app);
		SiteConfigs siteConfigs = systemConfigs == null ? null : systemConfigs.getSiteConfigs();
		if (siteConfigs != null) {
			url += "&" + siteConfigs.getDownloadSourcesQueryString(app);
		}
		return fetch(app, url);
	}
}
