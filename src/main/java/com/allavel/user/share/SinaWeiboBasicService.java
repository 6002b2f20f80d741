/*
 * Shares to Sina Weibo through weibo4j with a username and password, as one shared instance. login
 * and update build a new Weibo object on every call, so no session is kept between calls. Errors
 * are logged and turned into null. The other ShareService operations do nothing here and return
 * null, or 0 for transmitBlog.
 */
package com.allavel.user.share;

import android.os.Environment;

import com.allavel.common.Log;
import com.allavel.user.ShareContent;
import com.allavel.user.ShareService;

import java.io.File;
import java.util.List;

import weibo4j.Comment;
import weibo4j.Status;
import weibo4j.Weibo;

/**
 * 分享到新浪微博, 以用户名与密码登录
 */
public class SinaWeiboBasicService extends ShareService {

	private static final String TAG = "SinaWeiboBasicService";
	private static final SinaWeiboBasicService ourInstance = new SinaWeiboBasicService();

	public static ShareService getInstance() {
		return ourInstance;
	}

	private SinaWeiboBasicService() {
	}

	/**
	 * @return 用户名, 登录失败时为 null
	 */
	@Override
	public String login(String userName, String password) {
		try {
			// Returns the name given by verifyCredentials; any exception gives null.
			return new Weibo(userName, password).verifyCredentials();
		} catch (Exception e) {
			Log.v(TAG, "login failed: " + e);
			return null;
		}
	}

	@Override
	public String update(String userName, String password, ShareContent sharecontent) {
		try {
			File picture = null;
			// Without an image URL the picture stays null and only the text is posted.
			if (sharecontent.getImageurl() != null) {
				// Every upload uses the same file path on external storage.
				picture = downloadFile(sharecontent.getImageurl(), Environment.getExternalStorageDirectory() + "/docapp/sinaweibotemp.jpg");
			}
			new Weibo(userName, password).uploadStatus(sharecontent.getContent(), picture);
			// "ok" means posted; null means failed.
			return "ok";
		} catch (Exception e) {
			Log.v(TAG, "update failed: " + e);
			return null;
		}
	}

	@Override
	public List<Comment> getComments(String userName, String password) {
		return null;
	}

	@Override
	public List<Status> getRetweet(String userName, String password) {
		return null;
	}

	@Override
	public String getUserId(String userName, String password) {
		// The user id is whatever login returns, null on failure.
		return login(userName, password);
	}

	@Override
	public String createFriend(String userName, String password, String toUserId) {
		return null;
	}

	@Override
	public String createFriendship(String followUserId, String userName, String password) {
		return null;
	}

	@Override
	public Comment updateComment(String userName, String password, String content, String cid, int cflag) {
		return null;
	}

	@Override
	public long transmitBlog(String userName, String password, String content, String profileImageUrl, int cflag) {
		return 0;
	}
}
