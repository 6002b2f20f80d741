/*
 * Each NVL overload first trims the value's toString, and null or blank text yields the default.
 * The numeric forms parse the trimmed text, e.g. " 42 " gives 42 while "4.2" gives the default.
 * The String form returns the original untrimmed text when it is not blank.
 */
package com.allavel.common;

/**
 * 类型转换: 值为空, 空白或无法转换时返回缺省值
 */
public class ConvertUtil {

	private static String text(Object value) {
		if (value == null || value.toString().trim().length() == 0) {
			return null;
		}
		return value.toString().trim();
	}

	public static int NVL(Object value, int defaultValue) {
		try {
			String t = text(value);
			// Overflow counts as unparseable: "3000000000" exceeds the int range and gives the
			// default.
			return t == null ? defaultValue : Integer.parseInt(t);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static long NVL(Object value, long defaultValue) {
		try {
			String t = text(value);
			return t == null ? defaultValue : Long.parseLong(t);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static String NVL(Object value, String defaultValue) {
		String t = text(value);
		return t == null ? defaultValue : value.toString();
	}
}
