/*
 * Holds one account's name, password and share type; UserAccountImpl fills it and UserService
 * reads the name.
 */
package com.allavel.user.account;

/**
 * 用户账号
 */
public class UserInfo {

	private String username;
	private String password;
	private String shareType;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setShareType(String shareType) {
		this.shareType = shareType;
	}
}
