/*
 * Abstract contract for a microblog service, whose operations each take the account's credentials.
 * It also gives subclasses downloadFile, which copies the content at a URL into a local file.
 */
package com.allavel.user;

import com.allavel.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import weibo4j.Comment;
import weibo4j.Status;

/**
 * 分享到微博的服务
 */
public abstract class ShareService {

	private static final String TAG = "ShareService";

	public abstract String login(String userName, String password);

	public abstract String update(String userName, String password, ShareContent sharecontent);

	public abstract List<Comment> getComments(String userName, String password);

	public abstract List<Status> getRetweet(String userName, String password);

	public abstract String getUserId(String userName, String password);

	public abstract String createFriend(String userName, String password, String toUserId);

	public abstract String createFriendship(String followUserId, String userName, String password);

	public abstract Comment updateComment(String userName, String password, String content, String cid, int cflag);

	public abstract long transmitBlog(String userName, String password, String content, String profileImageUrl, int cflag);

	/**
	 * 下载到文件
	 * @return 下载的文件, 失败时为 null
	 */
	protected File downloadFile(String url, String path) {
		File file = new File(path);
		try {
			// Creates missing parent folders. A path with no parent makes getParentFile return
			// null; the exception is caught below and null is returned.
			file.getParentFile().mkdirs();
			InputStream in = new URL(url).openStream();
			FileOutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				// read returns -1 at the end of the stream, which ends the copy.
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} finally {
				// The finally block closes the streams whether or not the copy finishes.
				out.close();
				in.close();
			}
			return file;
		} catch (Exception e) {
			// Any exception is logged and reported as null. A partly written file can remain at
			// path.
			Log.v(TAG, "download " + url + " failed: " + e);
			return null;
		}
	}
}
