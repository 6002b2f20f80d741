/*
 * Records a viewing: it builds the parameters on the calling thread, then POSTs them to
 * USERHISTORYURL on a new thread and only logs the reply. The caller gets no result and learns of
 * no failure.
 */
package com.allavel.user.history;

import android.content.Context;

import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.Log;
import com.allavel.common.StringUtil;
import com.allavel.common.VideoAsset;
import com.allavel.user.UserService;

import java.util.HashMap;
import java.util.Map;

/**
 * 观看记录, 在后台发送到服务器
 */
public class UserHistoryService {

	private static final String TAG = "UserHistoryService";
	private static final UserHistoryService ourInstance = new UserHistoryService();

	public static UserHistoryService getInstance() {
		return ourInstance;
	}

	private UserHistoryService() {
	}

	/**
	 * @param asset 纪录片(有上级时为上级)
	 * @param assetIdx 第几集
	 * @param showtime 播出时间
	 */
	public void recordHistory(VideoAsset asset, String platform, String appcode, String action, Context context, long assetIdx, String showtime) {
		// Sets the context so that getUsername can read settings.
		UserService.getInstance().init(context);
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", UserService.getInstance().getUsername());
		params.put("assetid", asset.getAssetId());
		params.put("assettype", asset.getAssetType());
		params.put("assetname", asset.getAssetName());
		params.put("platform", platform);
		params.put("appcode", appcode);
		params.put("action", action);
		// Boxed to a Long in the map.
		params.put("idx", assetIdx);
		params.put("showtime", showtime);
		// The network call runs off the calling thread, so recordHistory returns at once.
		new Thread() {
			public void run() {
				Log.v(TAG, "history: " + StringUtil.getStringURLtoPost(BaseInterfaceConstants.USERHISTORYURL, params));
			}
		}.start();
	}
}
