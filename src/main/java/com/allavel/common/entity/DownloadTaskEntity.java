/*
 * A plain holder for one download task. DownloadServiceActivity fills it from intent extras and
 * hands it to DownloadService.startDownload.
 */
package com.allavel.common.entity;

/**
 * 下载任务的信息, 保存在任务文件中
 */
public class DownloadTaskEntity {

	/**
	 * DownloadServiceActivity does not set this when it builds an entity, so it stays 0 there.
	 */
	private long taskId;
	private String videoName;
	private int videoType;
	/**
	 * DownloadServiceActivity creates a task only when the refererPage extra is non-null.
	 */
	private String refererPage;
	private String fileType;
	private int numOfChapters;
	private String mediaFileDir;
	private long assetId;
	/**
	 * This is an int, while intents carry assetType as a string; DownloadServiceActivity passes
	 * that string through ConvertUtil.NVL with 0.
	 */
	private int assetType;
	private long itemId;

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public int getVideoType() {
		return videoType;
	}

	public void setVideoType(int videoType) {
		this.videoType = videoType;
	}

	public String getRefererPage() {
		return refererPage;
	}

	public void setRefererPage(String refererPage) {
		this.refererPage = refererPage;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public int getNumOfChapters() {
		return numOfChapters;
	}

	public void setNumOfChapters(int numOfChapters) {
		this.numOfChapters = numOfChapters;
	}

	public String getMediaFileDir() {
		return mediaFileDir;
	}

	public void setMediaFileDir(String mediaFileDir) {
		this.mediaFileDir = mediaFileDir;
	}

	public long getAssetId() {
		return assetId;
	}

	public void setAssetId(long assetId) {
		this.assetId = assetId;
	}

	public int getAssetType() {
		return assetType;
	}

	public void setAssetType(int assetType) {
		this.assetType = assetType;
	}

	public long getItemId() {
		return itemId;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}
}
