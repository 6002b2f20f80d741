/*
 * Shared integer codes kept as compile-time constants, so their values are inlined into the code
 * that uses them.
 */
package com.allavel.common;

public class Constants {

	/**
	 * 重要公告
	 */
	public static final int PUB_PROMOTE_TYPE_IMPORTANT = 1;
}
