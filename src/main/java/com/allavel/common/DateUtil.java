/*
 * Formats dates with a SimpleDateFormat built on each call, and gives the current epoch
 * milliseconds as decimal text.
 */
package com.allavel.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 当前时间戳(毫秒)
	 */
	public static String getTimestamp() {
		return String.valueOf(System.currentTimeMillis());
	}
}
