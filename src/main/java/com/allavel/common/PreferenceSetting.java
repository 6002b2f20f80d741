/*
 * Central reads and writes of app settings. Settings-page values come from the default
 * SharedPreferences through keys held in string resources, each with its own default. Named
 * preference files hold the other values. The two directory paths are static state computed by
 * setDownloadDir and setMediaFileDir, so their getters return null until those have run.
 */
package com.allavel.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.allavel.R;

import java.io.File;

/**
 * 设置. 设置页面(PreferenceSettingActivity)中的项保存在缺省的 SharedPreferences 中, 以
 * setting_*_key 为键; 其他的值保存在调用者给出的文件中.
 */
public class PreferenceSetting {

	/**
	 * 下载任务文件的目录, 以"/"结尾
	 */
	private static String downloadDir = null;

	/**
	 * 下载的视频文件的目录, 以"/"结尾
	 */
	private static String mediaFileDir = null;

	/**
	 * Fetched on each call rather than kept, so every reader goes through the context it is given.
	 */
	private static SharedPreferences defaults(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * The key is a string resource id and is resolved through the context before lookup.
	 */
	private static boolean getBoolean(Context context, int key, boolean defaultValue) {
		return defaults(context).getBoolean(context.getString(key), defaultValue);
	}

	public static String getDownloadDir() {
		return downloadDir;
	}

	public static void setDownloadDir(Context context) {
		// Ignores all settings: always the external storage root plus a fixed hidden directory.
		downloadDir = Environment.getExternalStorageDirectory().getPath() + "/.docapp/download/";
	}

	public static String getMediaFileDir() {
		return mediaFileDir;
	}

	/**
	 * @param dir 选定的存储目录; 为空时用保存的目录, 没有保存的目录时用外部存储
	 */
	public static void setMediaFileDir(Context context, String dir) {
		String key = context.getString(R.string.setting_download_dir_key);
		// Precedence: a non-blank dir wins and is saved, then the saved dir, then the external
		// storage root.
		if (dir == null || dir.trim().length() == 0) {
			dir = defaults(context).getString(key, null);
		} else {
			// Saving the chosen dir lets a later call with null or blank reuse it.
			defaults(context).edit().putString(key, dir).commit();
		}
		if (dir == null || dir.trim().length() == 0) {
			dir = Environment.getExternalStorageDirectory().getPath();
		}
		// e.g. dir "/sdcard" with a resource value "media" gives "/sdcard/media/".
		mediaFileDir = new File(dir, context.getString(R.string.kuaishou_downloadDir)).getPath() + "/";
	}

	public static boolean getDownloadAutoResume(Context context) {
		// Unlike the other boolean settings here, this one defaults to true.
		return getBoolean(context, R.string.setting_download_autoResume_key, true);
	}

	public static boolean getDownloadByWifi(Application app) {
		return getBoolean(app, R.string.setting_download_wifi_key, false);
	}

	public static boolean getLowbitrateModel(Application app) {
		return getBoolean(app, R.string.setting_lowbitrate_model_key, false);
	}

	public static boolean getThirdpartyVideoplayer(Application app) {
		return getBoolean(app, R.string.setting_thirdparty_videoplayer_key, false);
	}

	public static boolean getVideoplayerFullscreen(Application app) {
		return getBoolean(app, R.string.setting_videoplayer_fullscreen_key, false);
	}

	public static int getMaxActiveTaskCount(Context context) {
		// Stored as text and parsed: absent, blank or non-numeric text gives 3, e.g. "5" gives 5.
		return ConvertUtil.NVL(defaults(context).getString(context.getString(R.string.setting_download_activetask_key), null), 3);
	}

	public static String getSystemconfigPriority(Application app) {
		// Returned as stored text, with "0" when unset.
		return defaults(app).getString(app.getString(R.string.setting_systemconfig_priority_key), "0");
	}

	/**
	 * 视频地址服务的入口, 替换 OBTAINVIDEOSERVICEPREFIX 中的主机
	 */
	public static String getServiceEntrance(Application app) {
		String entrance = defaults(app).getString(app.getString(R.string.setting_service_entrance_key), null);
		// A missing or blank entrance falls back to the host used in OBTAINVIDEOSERVICEPREFIX.
		return entrance == null || entrance.trim().length() == 0 ? "service.videohost.example" : entrance;
	}

	public static String getCloudshareMachinecode(Application app) {
		// Null when no machine code has been saved.
		return defaults(app).getString(app.getString(R.string.setting_cloudshare_machinecode_key), null);
	}

	/**
	 * Takes a raw key string, unlike the resource-id getters above.
	 */
	public static boolean preferenceManagerContains(Context context, String key) {
		return defaults(context).contains(key);
	}

	public static void setPreferenceManagerValue(Context context, String key, boolean value) {
		// commit writes on the calling thread before returning, so a read right after sees the
		// value.
		defaults(context).edit().putBoolean(key, value).commit();
	}

	public static void setPreferenceManagerValue(Context context, String key, String value) {
		defaults(context).edit().putString(key, value).commit();
	}

	public static String getSharedPreferences(Context context, String prefsName, String key) {
		// Named files are opened in MODE_PRIVATE; a missing key gives null.
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
	}

	public static int getSharedPreferences(Context context, String prefsName, String key, int defaultValue) {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt(key, defaultValue);
	}

	public static boolean getSharedPreferences(Context context, String prefsName, String key, boolean defaultValue) {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
	}

	public static void setSharedPreferences(Context context, String prefsName, String key, String value) {
		context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static void setSharedPreferences(Context context, String prefsName, String key, int value) {
		context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	public static void setSharedPreferences(Context context, String prefsName, String key, boolean value) {
		context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}
}
