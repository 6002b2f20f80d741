/*
 * Base of the ad protocol messages: each subclass fills itself from a stream, and the base keeps
 * the protocol version byte.
 */
package com.jallatix.android.ads.msg;

import java.io.InputStream;

/**
 * 广告协议消息的基类
 */
public abstract class AbsMessageVO {

	/**
	 * 当前支持的协议版本
	 */
	public static final byte CurrentVersion = 1;

	private byte protocolVersion;

	/**
	 * Each subclass reads its own fields from the stream.
	 */
	public abstract void fillByStream(InputStream inStream);

	public byte getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(byte protocolVersion) {
		this.protocolVersion = protocolVersion;
	}
}
