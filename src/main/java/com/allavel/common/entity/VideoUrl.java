/*
 * Holds the answer about a video's file addresses: the media file list, a result code, a file type
 * and several int flags.
 */
package com.allavel.common.entity;

import java.util.ArrayList;

/**
 * 解析服务器返回的视频文件地址
 */
public class VideoUrl {

	private ArrayList<String> mediaFileList = new ArrayList<String>();
	private String resultcode;
	private String filetype;
	private int videotype;
	private int isRealfilepath;
	private int referer;
	private int valid;

	/**
	 * This returns the live list and there is no setter, so callers fill it by adding to it.
	 */
	public ArrayList<String> getMediaFileList() {
		return mediaFileList;
	}

	public void setResultcode(String resultcode) {
		this.resultcode = resultcode;
	}

	public String getFiletype() {
		return filetype;
	}

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}

	public void setVideotype(int videotype) {
		this.videotype = videotype;
	}

	public int getIsRealfilepath() {
		return isRealfilepath;
	}

	public void setIsRealfilepath(int isRealfilepath) {
		this.isRealfilepath = isRealfilepath;
	}

	public void setReferer(int referer) {
		this.referer = referer;
	}

	public int getValid() {
		return valid;
	}

	public void setValid(int valid) {
		this.valid = valid;
	}
}
