/*
 * Immutable record of one bound microblog account: its type, display name and the two credential
 * strings used to post. The binding screen stores the user name twice for Sina, and the QQ user id
 * with the token and secret for QQ.
 */
package com.allavel.user;

/**
 * 用户绑定的一个微博账号. 类型 1 为新浪微博, 2 为腾讯微博; 腾讯微博的用户名与密码为授权的
 * token 与 secret.
 */
public class ShareObject {

	private final int sharetype;
	private final String sharename;
	private final String shareusername;
	private final String sharepassword;

	public ShareObject(int sharetype, String sharename, String shareusername, String sharepassword) {
		this.sharetype = sharetype;
		this.sharename = sharename;
		this.shareusername = shareusername;
		this.sharepassword = sharepassword;
	}

	public int getSharetype() {
		return sharetype;
	}

	public String getSharename() {
		return sharename;
	}

	public String getShareusername() {
		return shareusername;
	}

	public String getSharepassword() {
		return sharepassword;
	}
}
