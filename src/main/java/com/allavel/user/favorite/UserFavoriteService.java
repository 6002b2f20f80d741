/*
 * Calls USERFAVORITEURL by POST for the user's favorites; each request carries the action, appcode
 * and current username built by params. addFavorite treats any reply but "0" as a failure,
 * getFavorites turns the "favorites" array into assets through VideoAssetMap, and checkFavorite
 * asks on its own thread and passes the count to a callback.
 */
package com.allavel.user.favorite;

import android.app.Application;
import android.content.Context;

import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.FavoriteAsset;
import com.allavel.common.Log;
import com.allavel.common.StringUtil;
import com.allavel.common.VideoAsset;
import com.allavel.common.VideoAssetMap;
import com.allavel.user.UserService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户的收藏, 保存在服务器上
 */
public class UserFavoriteService {

	private static final String TAG = "UserFavoriteService";
	private static final UserFavoriteService ourInstance = new UserFavoriteService();

	/**
	 * Called on checkFavorite's worker thread, not the UI thread.
	 */
	public interface NavBCallback {
		void taskFinished(int updateCount);
	}

	public static UserFavoriteService getInstance() {
		return ourInstance;
	}

	private UserFavoriteService() {
	}

	private static Map<String, Object> params(String action, String appcode, Context context) {
		// init must run so that getUsername can read settings; the name is null or "" when no one
		// is logged in.
		UserService.getInstance().init(context);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("action", action);
		params.put("appcode", appcode);
		params.put("username", UserService.getInstance().getUsername());
		return params;
	}

	/**
	 * 把视频加入用户的收藏
	 */
	public void addFavorite(String appcode, Context context, FavoriteAsset favoriteAsset) throws IOException {
		Map<String, Object> params = params("add", appcode, context);
		params.put("assetid", favoriteAsset.getAssetId());
		params.put("assettype", favoriteAsset.getAssetType());
		params.put("assetkey", favoriteAsset.getAssetKey());
		params.put("assetname", favoriteAsset.getAssetName());
		params.put("imageurl", favoriteAsset.getBigImageUrl());
		String result = StringUtil.getStringURLtoPost(BaseInterfaceConstants.USERFAVORITEURL, params);
		// The reply is trimmed first, so " 0\n" counts as success; null or any other text throws
		// IOException.
		if (result == null || !"0".equals(result.trim())) {
			throw new IOException("favorite not added: " + result);
		}
	}

	/**
	 * 用户收藏的纪录片
	 */
	public List<VideoAsset> getFavorites(String appcode, Context context) throws Exception {
		// A null or non-JSON reply, or one without "favorites", throws to the caller.
		JSONArray favorites = new JSONObject(StringUtil.getStringURLtoPost(BaseInterfaceConstants.USERFAVORITEURL,
				params("list", appcode, context))).getJSONArray("favorites");
		List<VideoAsset> assets = new ArrayList<VideoAsset>();
		for (int i = 0; i < favorites.length(); i++) {
			JSONObject f = favorites.getJSONObject(i);
			VideoAsset asset = VideoAssetMap.instance().getAsset(f.getString("assetkey"), f.getString("assettype"),
					(Application) context.getApplicationContext());
			// Entries the map cannot resolve are dropped, so the list can be shorter than the
			// reply.
			if (asset != null) {
				assets.add(asset);
			}
		}
		return assets;
	}

	/**
	 * 在后台查询有新剧集的收藏数, 交给 callback; 失败时为 -1
	 */
	public void checkFavorite(final String appcode, final Context context, final NavBCallback callback) {
		// Built on the calling thread, so the username is read before the thread starts.
		final Map<String, Object> params = params("check", appcode, context);
		new Thread() {
			public void run() {
				int count = -1;
				try {
					// With no username no request is sent and the count stays -1.
					if (params.get("username") != null) {
						String result = StringUtil.getStringURLtoPost(BaseInterfaceConstants.USERFAVORITEURL, params);
						count = new JSONObject(result).getInt("updatecount");
					}
				} catch (Exception e) {
					Log.v(TAG, "checkFavorite failed: " + e);
				}
				// Runs on every path: the reply's "updatecount", or -1 after an error or with no
				// user.
				callback.taskFinished(count);
			}
		}.start();
	}
}
