/*
 * Encodes text as Base64 of its UTF-8 bytes without line breaks, and decodes it back. decrypt
 * trims surrounding whitespace before decoding.
 */
package com.allavel.user;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * 与服务器交换的用户数据的编码: UTF-8 文字的 Base64
 */
public class UserInfoCrypto {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encrypt(String text) {
		return Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
	}

	public static String decrypt(String text) {
		return new String(Base64.decode(text.trim(), Base64.DEFAULT), UTF8);
	}
}
