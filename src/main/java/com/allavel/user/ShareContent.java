/*
 * Immutable pair of the text to post and an image URL for sharing, both set once in the
 * constructor.
 */
package com.allavel.user;

/**
 * 分享的文字与图片地址
 */
public class ShareContent {

	private final String content;
	private final String imageurl;

	public ShareContent(String content, String imageurl) {
		this.content = content;
		this.imageurl = imageurl;
	}

	public String getContent() {
		return content;
	}

	public String getImageurl() {
		return imageurl;
	}
}
