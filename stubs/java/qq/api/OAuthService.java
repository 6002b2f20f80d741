/*
 * Stand-in for the QQ weibo SDK's OAuth service (a sign-in service, not rebuilt): it keeps
 * the tokens it hands out in memory. requestToken hands out a request token, accessToken
 * exchanges it, with the verifier the user was shown, for an access token of an account.
 */
package qq.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import qq.beans.Account;
import qq.beans.OAuth;

public class OAuthService {

	/** request token -> its secret */
	static final Map<String, String> requestTokens = new HashMap<String, String>();
	/** access token -> its account's name */
	static final Map<String, String> accessTokens = new HashMap<String, String>();

	public OAuth requestToken(OAuth oauth) throws Exception {
		if (oauth.getOauth_consumer_key() == null || oauth.getOauth_consumer_key().length() == 0) {
			throw new Exception("missing consumer key");
		}
		synchronized (requestTokens) {
			oauth.setOauth_token(UUID.randomUUID().toString().replace("-", ""));
			oauth.setOauth_token_secret(UUID.randomUUID().toString().replace("-", ""));
			requestTokens.put(oauth.getOauth_token(), oauth.getOauth_token_secret());
		}
		return oauth;
	}

	public OAuth accessToken(OAuth oauth) throws Exception {
		synchronized (requestTokens) {
			String secret = requestTokens.remove(oauth.getOauth_token());
			if (secret == null || !secret.equals(oauth.getOauth_token_secret())
					|| oauth.getOauth_verifier() == null || oauth.getOauth_verifier().length() == 0) {
				throw new Exception("invalid request token or verifier");
			}
			oauth.setOauth_token(UUID.randomUUID().toString().replace("-", ""));
			oauth.setOauth_token_secret(UUID.randomUUID().toString().replace("-", ""));
			accessTokens.put(oauth.getOauth_token(), "qq" + oauth.getOauth_verifier());
		}
		return oauth;
	}

	public Account getAccount(OAuth oauth) throws Exception {
		String name = nameOf(oauth);
		if (name == null) {
			throw new Exception("not authorized");
		}
		return new Account(name);
	}

	static String nameOf(OAuth oauth) {
		synchronized (requestTokens) {
			return oauth == null ? null : accessTokens.get(oauth.getOauth_token());
		}
	}
}
