/*
 * Describes one app in the app family: name, icon, package, partner, description, download URL,
 * update notes and version. It implements Serializable so a whole instance can travel in an Intent
 * extra. The family list and help screens pass it under the key ksAppInfo.
 */
package com.allavel.ksfamily;

import java.io.Serializable;

/**
 * 一个应用: 名字, 图标, 版本, 介绍, 下载地址
 */
public class KSApp implements Serializable {

	/**
	 * Changing this value stops earlier serialized instances from being read.
	 */
	private static final long serialVersionUID = 1L;

	private String appname;
	/**
	 * An Android drawable resource id, not a URL. The family list sets it to a bundled drawable
	 * for every entry.
	 */
	private int appicon;
	private String packagename;
	private String partner;
	private String description;
	private String downloadurl;
	private String updateinfo;
	private String versionname;
	/**
	 * The numeric version, read from versioncode in the server JSON; versionname holds the display
	 * form.
	 */
	private int versioncode;

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public int getAppicon() {
		return appicon;
	}

	public void setAppicon(int appicon) {
		this.appicon = appicon;
	}

	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public String getPartner() {
		return partner;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDownloadurl() {
		return downloadurl;
	}

	public void setDownloadurl(String downloadurl) {
		this.downloadurl = downloadurl;
	}

	public String getUpdateinfo() {
		return updateinfo;
	}

	public void setUpdateinfo(String updateinfo) {
		this.updateinfo = updateinfo;
	}

	public String getVersionname() {
		return versionname;
	}

	public void setVersionname(String versionname) {
		this.versionname = versionname;
	}

	public int getVersioncode() {
		return versioncode;
	}

	public void setVersioncode(int versioncode) {
		this.versioncode = versioncode;
	}
}
