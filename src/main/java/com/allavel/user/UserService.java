/*
 * Keeps the logged-in user's name and that user's bound weibo accounts in one shared instance.
 * init must run first: until then context is null, getUsername returns null and getSyncaction
 * returns null. The name comes from UserAccountHelper's account, or else from the "username"
 * preference. Bound accounts are stored as one JSON array per user under "sharelist_" plus the
 * name. bindShare and unbindShare read that array through getShareList, drop entries of the given
 * type and write the rest back.
 */
package com.allavel.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.allavel.common.Log;
import com.allavel.user.account.UserAccountHelper;
import com.allavel.user.account.UserInfo;
import com.allavel.user.share.QQWeiboService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 当前登录的用户: 账号来自 UserAccountHelper (或其 KuaiShouUserService 设置), 以及该用户
 * 绑定的微博账号. 使用给它的程序 Context.
 */
public class UserService {

	private static final String TAG = "UserService";
	private static final UserService ourInstance = new UserService();

	public static final int SHARE_SINA = 1;
	public static final int SHARE_QQ = 2;

	private Context context;

	public static UserService getInstance() {
		return ourInstance;
	}

	private UserService() {
	}

	/**
	 * 记下程序的 Context
	 */
	public void init(Context c) {
		// Keeps the application context rather than the caller's, so the shared instance does not
		// hold on to an Activity.
		context = c.getApplicationContext();
		UserAccountHelper.getInstance().init(context);
	}

	private SharedPreferences settings() {
		// Mode 0 is Context.MODE_PRIVATE.
		return context.getSharedPreferences(UserAccountHelper.PROKEY, 0);
	}

	/**
	 * 登录的用户名; 没有登录时为 null 或空
	 */
	public String getUsername() {
		if (context == null) {
			return null;
		}
		UserInfo userInfo = UserAccountHelper.getInstance().getAccount(context);
		// The preference is read only when the helper has no account; its default "" counts as not
		// logged in.
		return userInfo == null ? settings().getString("username", "") : userInfo.getUsername();
	}

	public boolean islogin(Context c) {
		// Calls init itself, so this works before anything else has set the context.
		init(c);
		String username = getUsername();
		// A name of only spaces, such as "  ", counts as not logged in.
		return username != null && username.trim().length() > 0;
	}

	/**
	 * 打开登录页面; 已登录时该页面显示账号
	 */
	public void login(Context c) {
		login(c, null);
	}

	/**
	 * @param callBackActivity 登录后返回的页面的类名
	 */
	public void login(Context c, String callBackActivity) {
		init(c);
		Intent intent = new Intent(c, UserLoginActivity.class);
		if (callBackActivity != null) {
			intent.putExtra("callBackActivity", callBackActivity);
		}
		if (!(c instanceof Activity)) {
			// A context that is not an Activity can only start an activity in a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		c.startActivity(intent);
	}

	private String shareKey() {
		return "sharelist_" + getUsername();
	}

	/**
	 * 用户绑定的微博账号; 没有登录时为 null
	 */
	public ArrayList<ShareObject> getShareList() {
		String username = getUsername();
		if (username == null || username.trim().length() == 0) {
			return null;
		}
		ArrayList<ShareObject> list = new ArrayList<ShareObject>();
		try {
			// An empty store yields "[]", so a logged-in user with no bindings gets an empty list
			// rather than null.
			JSONArray array = new JSONArray(settings().getString(shareKey(), "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				// A missing key or wrong type throws; the catch below then returns the entries
				// read before that one.
				ShareObject so = new ShareObject(o.getInt("type"), o.getString("name"), o.getString("username"), o.getString("password"));
				if (so.getSharetype() == SHARE_QQ) {
					// 腾讯微博以授权的 token 发送
					QQWeiboService qq = (QQWeiboService) QQWeiboService.getInstance();
					// For this type the username and password fields hold the access token and its
					// secret, and they are pushed into the shared QQWeiboService.
					qq.setAccess_token(so.getShareusername());
					qq.setAccess_token_secret(so.getSharepassword());
				}
				list.add(so);
			}
		} catch (Exception e) {
			Log.v(TAG, "share list unreadable: " + e);
		}
		return list;
	}

	/**
	 * 绑定一个微博账号, 取代同类型的账号
	 */
	void bindShare(ShareObject so) {
		try {
			JSONArray array = new JSONArray();
			// If no one is logged in, getShareList gives null, the loop throws and the catch
			// leaves the stored list unchanged.
			for (ShareObject old : getShareList()) {
				if (old.getSharetype() != so.getSharetype()) {
					// Entries of the same type are left out, so stored [type 1, type 2] plus a new
					// type 2 gives [type 1, new type 2].
					array.put(json(old));
				}
			}
			array.put(json(so));
			settings().edit().putString(shareKey(), array.toString()).commit();
		} catch (Exception e) {
			Log.v(TAG, "bind failed: " + e);
		}
	}

	void unbindShare(int sharetype) {
		JSONArray array = new JSONArray();
		try {
			for (ShareObject old : getShareList()) {
				if (old.getSharetype() != sharetype) {
					array.put(json(old));
				}
			}
		} catch (Exception e) {
			Log.v(TAG, "unbind failed: " + e);
		}
		settings().edit().putString(shareKey(), array.toString()).commit();
	}

	private static JSONObject json(ShareObject so) throws Exception {
		return new JSONObject().put("type", so.getSharetype()).put("name", so.getSharename())
				.put("username", so.getShareusername()).put("password", so.getSharepassword());
	}

	public String getShareName(int sharetype) {
		// Any type other than SHARE_SINA or SHARE_QQ gives "".
		return sharetype == SHARE_SINA ? "新浪微博" : sharetype == SHARE_QQ ? "腾讯微博" : "";
	}

	/**
	 * 自动同步到微博的动作: 1 评价, 2 收藏
	 */
	public String getSyncaction() {
		// The default "12" holds both action codes, 1 and 2.
		return context == null ? null : settings().getString("syncaction", "12");
	}
}
