package com.allavel.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConvertUtilTest {

	@Test
	public void convertsOrFallsBackToTheDefault() {
		assertEquals(12, ConvertUtil.NVL(" 12 ", -1));
		assertEquals(-1, ConvertUtil.NVL(null, -1));
		assertEquals(-1, ConvertUtil.NVL("  ", -1));
		assertEquals(2, ConvertUtil.NVL("abc", 2));
		assertEquals(123456789012L, ConvertUtil.NVL((Object) "123456789012", 0L));
		assertEquals(0L, ConvertUtil.NVL((Object) "1.5", 0L));
		assertEquals("7", ConvertUtil.NVL(7, "0"));
		assertEquals("0", ConvertUtil.NVL((Object) "", "0"));
	}
}
