/*
 * Mutable holder for one video to push to a cloud device: its name, its play URL and two integer
 * codes. The two codes, video type and type, stay 0 until set.
 */
package com.allavel.CloudShare;

/**
 * 推送到云设备的视频
 */
public class PushContent {

	private String videoName;
	private String playUrl;
	private int videoType;
	private int type;

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public String getPlayUrl() {
		return playUrl;
	}

	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}

	public int getVideoType() {
		return videoType;
	}

	public void setVideoType(int videoType) {
		this.videoType = videoType;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
