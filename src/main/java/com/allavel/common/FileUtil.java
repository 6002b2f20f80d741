/*
 * Recursively removes each directory under the media directory whose name matches no task file's
 * base name.
 */
package com.allavel.common;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class FileUtil {

	private static final String TAG = "FileUtil";

	/**
	 * 清理媒体目录: 删除没有任务文件对应的任务目录
	 * @param mediaFileDir 媒体目录, 其下每个任务一个以任务号命名的目录
	 * @param taskFiles 任务文件(任务号.properties), 可为null
	 */
	public static void storageDefrag(File mediaFileDir, File[] taskFiles) {
		File[] dirs = mediaFileDir.listFiles();
		if (dirs == null) {
			return;
		}
		Set<String> taskIds = new HashSet<String>();
		if (taskFiles != null) {
			for (File taskFile : taskFiles) {
				String name = taskFile.getName();
				// The base name is cut at the last dot, e.g. "17.properties" gives "17" and
				// "a.b.properties" gives "a.b"; a name with no dot is used whole.
				int dot = name.lastIndexOf('.');
				taskIds.add(dot < 0 ? name : name.substring(0, dot));
			}
		}
		for (File dir : dirs) {
			// Plain files are kept. When taskFiles is null, every subdirectory is removed.
			if (dir.isDirectory() && !taskIds.contains(dir.getName())) {
				Log.v(TAG, "remove " + dir.getPath());
				delete(dir);
			}
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// Children are deleted first because a directory can only be deleted once empty. Failed
		// deletions are not reported.
		file.delete();
	}
}
