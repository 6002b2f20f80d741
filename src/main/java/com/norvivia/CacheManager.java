/*
 * Tracks cached ad files through a JSON config stored as "cfg.bin" in the storage directory. The
 * config holds an "ad" array of entries (name, time, useSize, url) and a total "useSize" in bytes.
 * Each entry operation reloads the config first, so config and adEntries always reflect the latest
 * load. hasCachedResource matches by URL and file presence, saveResource appends a new entry and
 * evicts from the front of the array when space runs short, and clearExpired drops entries older
 * than 30 days. The byte limit depends on whether external storage is available.
 */
package com.norvivia;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 控制快取
 */
final class CacheManager
{
	/**
	 * 空間較小時的最大容量(KB)
	 */
	private static double smallLimit = 2048.0;
	/**
	 * 空間較大時的最大容量(KB)
	 */
	private static double largeLimit = 10240.0;
	/**
	 * 快取資訊資料
	 */
	private JSONObject config = null;
	/**
	 * 廣告資訊
	 */
	private JSONArray adEntries = null;

	/**
	 * 載入快取資訊資料
	 * @param context
	 * @return
	 */
	private JSONObject loadConfig(Context context)
	{
		byte[] cfgRd = DeviceInfo.readFile(DeviceInfo.getInstance().getStorageDir(context), "cfg.bin");
		try
		{
			// A null read counts as no config, and an empty one is started with zero bytes used.
			if (cfgRd == null)
			{
				config = new JSONObject();
				try
				{
					config.put("useSize", 0L);
					adEntries = new JSONArray();
					config.put("ad", adEntries);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				config = new JSONObject(new String(cfgRd));
				// A missing "ad" array throws here and is reset by the catch below.
				adEntries = config.getJSONArray("ad");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// A stored config that does not parse counts as none; the next save replaces it.
			config = new JSONObject();
			adEntries = new JSONArray();
			try
			{
				config.put("useSize", 0L).put("ad", adEntries);
			}
			catch (JSONException e1)
			{
			}
		}

		return config;
	}

	/**
	 * 確認是否有該資源
	 * @param parent
	 * @param mgr
	 * @return
	 */
	final boolean hasCachedResource(NorviViaAdView parent, AdResource mgr)
	{
		loadConfig(parent.getContext());
		try
		{
			// A URL match counts only if its file still exists. A JSON error reports noHasRes.
			for (int i = 0; i < adEntries.length(); i++)
			{
				JSONObject entry = adEntries.getJSONObject(i);
				String entryUrl = entry.getString("url");
				String currentUrl = mgr.getUrl();
				if (entryUrl.equals(currentUrl))
				{
					String entryPath = DeviceInfo.getInstance().getStorageDir(parent.getContext());
					String entryFileName = entry.getString("name");
					if (DeviceInfo.fileExists(entryPath, entryFileName))
					{
						parent.onEvent(AdView.NorviViaAdListener.NorviViaEventCode.HasRes);
						return true;
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			parent.onEvent(AdView.NorviViaAdListener.NorviViaEventCode.noHasRes);
			return false;
		}
		parent.onEvent(AdView.NorviViaAdListener.NorviViaEventCode.noHasRes);
		return false;
	}

	/**
	 * 回傳剩餘容量
	 * @param context
	 * @return
	 */
	private long getUsedSize(Context context)
	{
		// Returns the remaining bytes, not the used bytes. For example, with external storage the
		// limit is 10485760, so 4000000 used gives 6485760. It returns -1 if useSize cannot be
		// read.
		long rst = -1;
		loadConfig(context);
		long maxCap = getMaxCacheBytes();
		try
		{
			long usedSize = config.getLong("useSize");
			rst = maxCap - usedSize;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return rst;
	}

	/**
	 * 儲存資源
	 * @param parent
	 * @param mgr
	 * @return
	 */
	final boolean saveResource(NorviViaAdView parent, AdResource mgr)
	{
		long remain = getUsedSize(parent.getContext());

		// 剩餘容量可存放資料
		if (mgr.data.length < remain)
		{
			JSONObject item = new JSONObject();
			try
			{
				// 檔案名稱
				item.put("name", mgr.getFileName());
				// 建立時間
				item.put("time", System.currentTimeMillis());
				item.put("useSize", mgr.data.length);
				// 下載地址
				item.put("url", mgr.getUrl());

				adEntries = config.getJSONArray("ad");
				adEntries.put(item);
				config.put("ad", adEntries);

				long originUsedSize = config.getLong("useSize");
				originUsedSize += mgr.data.length;
				config.put("useSize", originUsedSize);
				// The config is written before the data file, and the result reflects only the
				// data file write.
				boolean r = persistConfig(parent.getContext(), mgr);
				// data is cleared after the write attempt whatever its result.
				mgr.data = null;

				return r;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				return false;
			}
		}
		// 剩餘容量不敷存放
		else
		{
			try
			{
				// 準備刪除舊資料直到容量可存放新資料
				long usedSize = remain;
				long leaveSize = 0;
				int i = 0;
				while (true)
				{
					if (i >= adEntries.length())
					{
						// 刪完仍不足時保留全部資訊
						i = 0;
						break;
					}
					JSONObject item = adEntries.getJSONObject(i);
					long itemSize = item.getLong("useSize");
					String itemFileName = item.getString("name");
					DeviceInfo.deleteFile(parent.getContext(), DeviceInfo.getInstance().getStorageDir(parent.getContext()) + "/" + itemFileName);

					usedSize += itemSize;
					++i;
					if (usedSize > mgr.data.length)
					{
						break;
					}
				}
				// 組出新的資訊
				JSONArray leaveArr = new JSONArray();
				// The total is rebuilt from the kept entries plus the new one instead of being
				// adjusted.
				for ( ; i < adEntries.length(); ++i)
				{
					JSONObject entry = adEntries.getJSONObject(i);
					leaveSize += entry.getLong("useSize");
					leaveArr.put(entry);
				}
				JSONObject item = new JSONObject();
				item.put("name", mgr.getFileName());
				item.put("time", System.currentTimeMillis());
				item.put("useSize", mgr.data.length);
				item.put("url", mgr.getUrl());
				leaveSize += mgr.data.length;
				leaveArr.put(item);

				config.remove("ad");
				config.put("ad", leaveArr);
				config.put("useSize", leaveSize);
				boolean r = persistConfig(parent.getContext(), mgr);
				mgr.data = null;
				return r;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * 儲存更新後的資訊
	 * @param context
	 * @param mgr
	 * @return
	 */
	private boolean persistConfig(Context context, AdResource mgr)
	{
		boolean r = false;
		try
		{
			// External storage writes to the storage directory, and internal storage uses
			// writeFile. The config write result is ignored, and any exception leaves false.
			if (DeviceInfo.getInstance().isExternalStorageAvailable())
			{
				DeviceInfo.writeFileToDir(context, DeviceInfo.getInstance().getStorageDir(context), "cfg.bin", config.toString().getBytes());
				r = DeviceInfo.writeFileToDir(context, DeviceInfo.getInstance().getStorageDir(context), mgr.getFileName(), mgr.data);
			}
			else
			{
				DeviceInfo.writeFile(context, "cfg.bin", config.toString().getBytes());
				r = DeviceInfo.writeFile(context, mgr.getFileName(), mgr.data);
			}
		}
		catch (Exception e)
		{
		}

		return r;
	}

	/**
	 * 清除過期的快取檔案
	 * @param context
	 * @return
	 */
	final boolean clearExpired(Context context)
	{
		loadConfig(context);
		JSONArray refresh = null;
		long usedSize = 0;
		try
		{
			refresh = new JSONArray();
			for (int i = 0; i < adEntries.length(); i++)
			{
				JSONObject entry = adEntries.getJSONObject(i);
				long currentTime = System.currentTimeMillis();
				long lastModify = entry.getLong("time");
				// Age in days is milliseconds divided by 86400000. For example, 31 days is
				// deleted, while exactly 30 days is kept because of the strict comparison.
				double days = (currentTime - lastModify) / 1000.0 / 60.0 / 60.0 / 24.0;
				if (days > 30)
				{
					String entryFileName = entry.getString("name");
					DeviceInfo.deleteFile(context, DeviceInfo.getInstance().getStorageDir(context) + "/" + entryFileName);
				}
				else
				{
					usedSize += entry.getLong("useSize");
					refresh.put(entry);
				}
			}
			config.put("ad", refresh);
			config.put("useSize", usedSize);
			if (DeviceInfo.getInstance().isExternalStorageAvailable())
			{
				DeviceInfo.writeFileToDir(context, DeviceInfo.getInstance().getStorageDir(context), "cfg.bin", config.toString().getBytes());
			}
			else
			{
				DeviceInfo.writeFile(context, "cfg.bin", config.toString().getBytes());
			}
			// Clearing both fields forces the next operation to reload from disk.
			adEntries = null;
			config = null;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// Returns true even after a JSON error.
			return true;
		}
		return true;
	}

	/**
	 * 快取容量是否還夠存放資料
	 * @param size
	 * @return
	 */
	static boolean hasCapacityFor(long size)
	{
		// Compares against the whole limit, not the remaining space.
		return size < getMaxCacheBytes();
	}

	/**
	 * 依據當前空間回傳最大容量(bytes)
	 * @return
	 */
	private static long getMaxCacheBytes()
	{
		boolean hasLarge = DeviceInfo.getInstance().isExternalStorageAvailable();
		// For example, the default small limit gives 2048 × 1024 = 2097152 bytes.
		double bytesLimit = ((hasLarge) ? largeLimit : smallLimit) * 1024;
		long rst = (long) (bytesLimit);
		return rst;
	}

	/**
	 * 設定空間較小時的容量(KB)上限
	 * @param value
	 */
	static void setSmallLimit(double value)
	{
		// Only values in (0, 2048] are accepted, and any other value is ignored.
		if (value <= 2048 && value > 0)
		{
			smallLimit = value;
		}
	}
}
