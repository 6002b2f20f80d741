/*
 * Splits a video's PlayUrl list into play and download sources using SiteConfigs checks. Each
 * source becomes a SiteUrl labelled with its site name and format. newInitialize clears both lists
 * first, so each call replaces the previous result, and the getters return the live lists.
 */
package com.allavel.common;

import android.app.Application;

import java.util.ArrayList;

/**
 * 一个视频的播放来源与下载来源
 */
public class SiteUrls {

	private final ArrayList<SiteUrl> playUrls = new ArrayList<SiteUrl>();
	private final ArrayList<SiteUrl> downloadUrls = new ArrayList<SiteUrl>();

	public ArrayList<SiteUrl> getPlayUrls() {
		return playUrls;
	}

	public ArrayList<SiteUrl> getDownloadUrls() {
		return downloadUrls;
	}

	/**
	 * 按站点配置把视频地址分为播放与下载来源, 保持地址的顺序. mp4 与 mp4 标清可播放也可下载,
	 * m3u8 与网页只能播放, flv 与 flv 标清只能下载.
	 */
	public void newInitialize(ArrayList<PlayUrl> urls, SiteConfigs siteConfigs, Application app) {
		playUrls.clear();
		downloadUrls.clear();
		// A null list or null configuration leaves both lists empty.
		if (urls == null || siteConfigs == null) {
			return;
		}
		boolean lowbitrate = PreferenceSetting.getLowbitrateModel(app);
		for (PlayUrl playUrl : urls) {
			String url = playUrl.getUrl();
			String name = siteName(siteConfigs, playUrl.getResourcecode());
			// The checks run in this order and the first match wins; a URL matching none is
			// dropped. The first three checks take the whole PlayUrl, the rest only its url.
			if (siteConfigs.isMp4SDSite(playUrl, null, lowbitrate)) {
				add(true, true, playUrl, name, ObtainVideoService.TYPE_MP4_SD, "MP4标清");
			} else if (siteConfigs.isFlvSDSite(playUrl, null, lowbitrate)) {
				add(false, true, playUrl, name, ObtainVideoService.TYPE_FLV_SD, "FLV标清");
			} else if (siteConfigs.isMp4Site(playUrl, null, lowbitrate)) {
				add(true, true, playUrl, name, ObtainVideoService.TYPE_MP4, "MP4");
			} else if (siteConfigs.isM3u8Site(url, null, lowbitrate)) {
				add(true, false, playUrl, name, ObtainVideoService.TYPE_M3U8, "M3U8");
			} else if (siteConfigs.isFlvSite(url, null, lowbitrate)) {
				add(false, true, playUrl, name, ObtainVideoService.TYPE_FLV, "FLV");
			} else if (siteConfigs.isWebpageSite(url, null, lowbitrate)) {
				add(true, false, playUrl, name, ObtainVideoService.TYPE_UNKNOWN, "网页");
			}
		}
	}

	private void add(boolean play, boolean download, PlayUrl playUrl, String siteName, int urlType, String typeName) {
		// A format that is both playable and downloadable puts one shared SiteUrl in both lists,
		// so changing its public url or urlType shows in both. Label example: site "Foo" as MP4
		// gives "Foo(MP4)".
		SiteUrl siteUrl = new SiteUrl(playUrl.getUrl(), urlType, playUrl.getResourcecode(), siteName + "(" + typeName + ")");
		if (play) {
			playUrls.add(siteUrl);
		}
		if (download) {
			downloadUrls.add(siteUrl);
		}
	}

	private static String siteName(SiteConfigs siteConfigs, String code) {
		for (SiteConfigs.Site site : siteConfigs.getSiteConfigs()) {
			// Returns the code itself when no site has that code or the matching site has no name.
			if (site.getCode().equals(code)) {
				return site.getName() == null ? code : site.getName();
			}
		}
		return code;
	}

	public static class SiteUrl {

		public String url;
		public int urlType;
		private final String resouceCode;
		private final String displayName;

		SiteUrl(String url, int urlType, String resouceCode, String displayName) {
			this.url = url;
			this.urlType = urlType;
			this.resouceCode = resouceCode;
			this.displayName = displayName;
		}

		public String getResouceCode() {
			return resouceCode;
		}

		public int getUrlType() {
			return urlType;
		}

		public String getDisplayName() {
			return displayName;
		}
	}
}
