/*
 * Mutable holder for one video address. SiteUrls.newInitialize passes each one to the site checks
 * and copies its url and resource code into a SiteUrl. hd and ipad default to 0.
 */
package com.allavel.common;

/**
 * 一个视频地址: 来源站点, 清晰度, 地址
 */
public class PlayUrl {

	private String resourcecode;
	private String url;
	private int hd;
	private int ipad;

	public String getResourcecode() {
		return resourcecode;
	}

	public void setResourcecode(String resourcecode) {
		this.resourcecode = resourcecode;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getHd() {
		return hd;
	}

	public void setHd(int hd) {
		this.hd = hd;
	}

	public int getIpad() {
		return ipad;
	}

	public void setIpad(int ipad) {
		this.ipad = ipad;
	}
}
