/*
 * Plain bean for one message: id, type, content, sender, receiver, date text and read status, set
 * and read through its accessors. Type and status are ints with the codes given below.
 */
package com.allavel.user.message;

/**
 * 一条消息, 即本地消息表的一行. 类型 0 为私信, 1 为广播; 状态 0 为未读, 1 为已读.
 */
public class UserMessage {

	private long id;
	private int type;
	private String content;
	/**
	 * Kept as text, not parsed; see getDate for its format.
	 */
	private String date;
	private String fromusername;
	private String tousername;
	/**
	 * 0 unread, 1 read.
	 */
	private int status;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss"
	 */
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getFromusername() {
		return fromusername;
	}

	public void setFromusername(String fromusername) {
		this.fromusername = fromusername;
	}

	public String getTousername() {
		return tousername;
	}

	public void setTousername(String tousername) {
		this.tousername = tousername;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
