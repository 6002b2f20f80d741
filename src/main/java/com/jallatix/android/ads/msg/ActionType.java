/*
 * Wraps the single action type byte, fixed when constructed.
 */
package com.jallatix.android.ads.msg;

/**
 * 广告点击后的动作类型
 */
public class ActionType {

	private final byte type;

	public ActionType(byte type) {
		this.type = type;
	}
}
