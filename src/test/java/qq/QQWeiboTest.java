/*
 * Runs QQWeibo's request-token, access-token, publish and friend calls against OAuthService and
 * T_API. Their token maps and post and friend lists are static, so every QQWeibo in the JVM shares
 * them. OAuthService names an account "qq" plus the verifier, and removes a request token when it
 * is exchanged.
 */
package qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import qq.api.T_API;

public class QQWeiboTest {

	@Test
	public void getsATokenAndPublishes() {
		QQWeibo weibo = new QQWeibo("key", "secret");
		String url = weibo.getRequestToken();
		assertTrue(url.endsWith("oauth_token=" + weibo.oauth.getOauth_token()));
		weibo.getAccessToken("1234");
		assertNotNull(weibo.getAccess_token());
		assertEquals("qq1234", weibo.getUserId());
		assertTrue(weibo.publishMsg("hello", ""));
		assertTrue(weibo.publishMsg("with picture", "/tmp/p.jpg"));
		assertTrue(weibo.createfriends("qq42"));
		// The list is shared, so the newest entry is read from its end.
		assertEquals("qq1234 -> qq42", T_API.friends.get(T_API.friends.size() - 1));

		// another account signs in beside it
		QQWeibo other = new QQWeibo("key", "secret");
		other.getRequestToken();
		other.getAccessToken("5678");
		// A second account signing in must not change the first one's access token.
		assertTrue(weibo.createfriends("qq43"));
		assertEquals("qq1234 -> qq43", T_API.friends.get(T_API.friends.size() - 1));

		// the verifier sent again: the request token is spent
		other.getAccessToken("5678");
		// The request token was removed at the first exchange, so the repeat fails and leaves no
		// token or user id.
		assertEquals(null, other.getAccess_token());
		assertEquals(null, other.getUserId());
	}

	@Test
	public void publishingWithoutAnAccessTokenFails() {
		QQWeibo weibo = new QQWeibo("key", "secret");
		// A token OAuthService never issued maps to no account, so T_API answers with an error and
		// both calls report false.
		weibo.setAccess_token("unknown");
		assertFalse(weibo.publishMsg("hello", ""));
		assertFalse(weibo.createfriends("qq42"));
	}
}
