package com.allavel.user.favorite;

import android.content.Context;

import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.FavoriteAsset;
import com.allavel.common.Log;
import com.allavel.common.StringUtil;
import com.allavel.user.UserService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户的收藏, 保存在服务器上
 */
public class UserFavoriteService {

	private static final String TAG = "UserFavoriteService";
	private static final UserFavoriteService ourInstance = new UserFavoriteService();

	public interface NavBCallback {
		void taskFinished(int updateCount);
	}

	public static UserFavoriteService getInstance() {
		return ourInstance;
	}

	private UserFavoriteService() {
	}

	private static Map<String, Object> params(String action, String appcode, Context context) {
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
		if (result == null || !"0".equals(result.trim())) {
			throw new IOException("favorite not added: " + result);
		}
	}

	/**
	 * 在后台查询有新剧集的收藏数, 交给 callback; 失败时为 -1
	 */
	public void checkFavorite(final String appcode, final Context context, final NavBCallback callback) {
		final Map<String, Object> params = params("check", appcode, context);
		new Thread() {
			public void run() {
				int count = -1;
				try {
					if (params.get("username") != null) {
						String result = StringUtil.getStringURLtoPost(BaseInterfaceConstants.USERFAVORITEURL, params);
						count = new JSONObject(result).getInt("updatecount");
					}
				} catch (Exception e) {
					Log.v(TAG, "checkFavorite failed: " + e);
				}
				callback.taskFinished(count);
			}
		}.start();
	}
}
