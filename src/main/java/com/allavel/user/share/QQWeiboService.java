/*
 * Shares content to Tencent Weibo through one QQWeibo client, held by a single instance returned
 * from getInstance. init must run before most calls, because several methods use the client
 * without checking it. The OAuth flow goes getRequestToken, then getAccessToken with the verifier.
 * The token fields are copied into the client before publishing or following. Results follow the
 * parent's string convention: "ok" for success and null for failure or no client.
 */
package com.allavel.user.share;

import android.os.Environment;

import com.allavel.common.Log;
import com.allavel.user.ShareContent;
import com.allavel.user.ShareService;

import java.io.File;
import java.util.List;

import qq.QQWeibo;

import weibo4j.Comment;
import weibo4j.Status;

public class QQWeiboService extends ShareService {

	private String userId;

	private String verify;

	/**
	 * Reads the user id from the client on each call, so it throws if init has not run.
	 */
	public String getUserId() {
		userId = qq.getUserId();
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public void setVerify(String verify) {
		this.verify = verify;
	}
	public String getVerify(){
		return this.verify;
	}
	public void init(String customKey,String customSecrect){
		qq = new QQWeibo(customKey,customSecrect);

	}
	/**
	 * Calls the client twice and keeps the second result. Any exception leaves null.
	 */
	public String getRequestToken(){
		String url = null;
		try {
			qq.getRequestToken();
			url = qq.getRequestToken();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}
	public void getAccessToken(String verify){
		this.verify = verify;
		qq.getAccessToken(verify);
	}
	public static ShareService getInstance() {
		return ourInstance;
	}
	private static String TAG = "QQWeiboService";

	private static QQWeiboService ourInstance = new QQWeiboService();

	private QQWeibo qq;
	private String access_token;
	private String access_token_secret;

	/**
	 * Refreshes the cached field from the client. update later copies these fields back into the
	 * client.
	 */
	public String getAccess_token() {
		access_token = qq.getAccess_token();
		return qq.getAccess_token();
	}
	public String getAccess_token_secret() {
		access_token_secret = qq.getAccess_token_secret();
		return qq.getAccess_token_secret();
	}
	/**
	 * Also stores the value in the field. It is therefore kept even before init and applied to the
	 * client later by update or createFriendship.
	 */
	public void setAccess_token(String access_token) {
		if(qq!=null)
			qq.setAccess_token(access_token);
		this.access_token = access_token;
	}
	public void setAccess_token_secret(String access_token_secret) {
		if(qq!=null)
			qq.setAccess_token_secret(access_token_secret);
		this.access_token_secret = access_token_secret;
	}
	private QQWeiboService() {
	}

	@Override
	public String login(String userName,String password) {
		if(qq.getAccess_token()==null || qq.getAccess_token_secret()==null){
			return null;
		}
		
		return "";
	}

	@Override
	public String update(String userName, String password, ShareContent sharecontent) {
		if(qq==null)
			return null;
		boolean result = false;
		String filepath = null;
		Log.v(TAG, sharecontent.getContent()+" "+sharecontent.getImageurl());
		// A null image URL, or a failed download, gives a null path, so the message is published
		// as text only.
		filepath = getImageFile(sharecontent.getImageurl());
		
		// Uses the field values. These change only through the setters or the two token getters,
		// not through getAccessToken.
		if(qq!=null)
			qq.setAccess_token(this.access_token);
		if(qq!=null)
			qq.setAccess_token_secret(this.access_token_secret);
		Log.v(TAG, "getCustomKey="+qq.getCustomKey());
		if(qq!=null)
			result = qq.publishMsg(sharecontent.getContent(), filepath);

		return result?"ok":null;

	}

	/**
	 * Every share downloads into the same fixed file on external storage, replacing the previous
	 * image.
	 */
	private String getImageFile(String imageurl) {
		if(imageurl==null)
			return null;
		String downloadFile = Environment.getExternalStorageDirectory()+"/kuaishou/kuaishoupostertemp.jpg";
		Log.v(TAG, "downloadFile path="+downloadFile);
		File file = downloadFile(imageurl,downloadFile);
		if(file==null)
			return null;
		return downloadFile;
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
		return null;
	}

	@Override
	public String createFriend(String userName, String password, String toUserId) {
		if(qq==null)
			return null;
		Log.v(TAG, "createFriend destUserId="+toUserId);
		String result  = null;
		// Returns "ok" on success and null on failure, like update.
		if(qq!=null)
			result = qq.createfriends(toUserId)?"ok":null;
		
			
		return result;
	}

	@Override
	public String createFriendship(String followUserId, String userName, String password) {
		if(qq==null)
			return null;
		
		boolean result = false;
		
		// Copies the cached tokens into the client before the follow request, the same way update
		// does.
		qq.setAccess_token(this.access_token);
		qq.setAccess_token_secret(this.access_token_secret);
		Log.v(TAG, "getCustomKey ="+qq.getCustomKey());
		Log.v(TAG, "createFriend targetUserid="+followUserId);
		if(qq!=null)
			result  = qq.createfriends(followUserId);
		return result?"ok":null;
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
