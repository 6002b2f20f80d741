/*
 * Holds one check-in record: the user, the creation time, the comment text, the useful and useless
 * counts, and the asset it refers to. The asset id, item id, type, code and key have setters only,
 * so they are filled in but not read back through this class.
 */
package com.allavel.exchange.entity;

/**
 * 一次签到: 签到的用户, 视频, 评论, 以及有用和没用的次数
 */
public class CheckIn {

	private int id;
	private String username;
	/**
	 * The creation time is kept as the string given, with no parsing.
	 */
	private String createtime;
	private String text_comments;
	private long useful;
	private long useless;
	private long assetid;
	private long itemid;
	private String assettype;
	private String assetcode;
	private String assetKey;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getText_comments() {
		return text_comments;
	}

	public void setText_comments(String text_comments) {
		this.text_comments = text_comments;
	}

	public long getUseful() {
		return useful;
	}

	public void setUseful(long useful) {
		this.useful = useful;
	}

	public long getUseless() {
		return useless;
	}

	public void setUseless(long useless) {
		this.useless = useless;
	}

	public void setAssetid(long assetid) {
		this.assetid = assetid;
	}

	public void setItemid(long itemid) {
		this.itemid = itemid;
	}

	public void setAssettype(String assettype) {
		this.assettype = assettype;
	}

	public void setAssetcode(String assetcode) {
		this.assetcode = assetcode;
	}

	public void setAssetKey(String assetKey) {
		this.assetKey = assetKey;
	}
}
