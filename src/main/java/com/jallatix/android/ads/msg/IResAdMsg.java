/*
 * Read side of an ad response: status id and tracking types.
 */
package com.jallatix.android.ads.msg;

/**
 * 广告响应消息
 */
public interface IResAdMsg {

	byte getStatusID();

	int getTrackTimeType();

	int getTrackType();
}
