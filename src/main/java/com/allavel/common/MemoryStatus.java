/*
 * Reports the free and total space of the file system holding a path, using StatFs, as bytes or as
 * short text.
 */
package com.allavel.common;

import android.os.StatFs;

/**
 * 存储空间
 */
public class MemoryStatus {

	public static long getAvailableExternalMemorySize(String path) {
		StatFs stat = new StatFs(path);
		// Blocks times block size gives bytes; both are long, so large volumes do not overflow
		// int.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	public static long getTotalExternalMemorySize(String path) {
		StatFs stat = new StatFs(path);
		return stat.getBlockCountLong() * stat.getBlockSizeLong();
	}

	public static String getAvailableExternalMemorySizeText(String path) {
		return formatSize(getAvailableExternalMemorySize(path));
	}

	public static String getTotalExternalMemorySizeText(String path) {
		return formatSize(getTotalExternalMemorySize(path));
	}

	/**
	 * Picks G, M or K by threshold, e.g. 1610612736 bytes gives "1.5G", while 1536 gives "1K"
	 * because K uses integer division.
	 */
	private static String formatSize(long size) {
		if (size >= 1024L * 1024 * 1024) {
			return String.format("%.1fG", size / (1024.0 * 1024 * 1024));
		} else if (size >= 1024L * 1024) {
			return String.format("%.1fM", size / (1024.0 * 1024));
		}
		return (size / 1024) + "K";
	}
}
