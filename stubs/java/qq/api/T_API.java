/*
 * Stand-in for the QQ weibo SDK's posting API (a share service, not rebuilt): posts and
 * friends are kept in memory for the account of the OAuth's access token; the answer is
 * JSON with "msg":"ok", or an error for an OAuth without an access token.
 */
package qq.api;

import java.util.ArrayList;
import java.util.List;

import qq.beans.OAuth;

public class T_API {

	/** every post as "account: content [picture]" */
	public static final List<String> posts = new ArrayList<String>();
	/** every friendship as "account -> friend" */
	public static final List<String> friends = new ArrayList<String>();

	public String add(OAuth oauth, String format, String content, String clientip) throws Exception {
		return add_pic(oauth, format, content, clientip, null);
	}

	public String add_pic(OAuth oauth, String format, String content, String clientip, String picPath) throws Exception {
		String name = OAuthService.nameOf(oauth);
		if (name == null) {
			return "{\"ret\":3,\"msg\":\"check sign error\"}";
		}
		synchronized (posts) {
			posts.add(name + ": " + content + (picPath == null ? "" : " [" + picPath + "]"));
			return "{\"ret\":0,\"msg\":\"ok\",\"data\":{\"id\":\"" + posts.size() + "\"}}";
		}
	}

	public String addFriend(OAuth oauth, String format, String name) throws Exception {
		String account = OAuthService.nameOf(oauth);
		if (account == null) {
			return "{\"ret\":3,\"msg\":\"check sign error\"}";
		}
		synchronized (friends) {
			friends.add(account + " -> " + name);
		}
		return "{\"ret\":0,\"msg\":\"ok\"}";
	}
}
