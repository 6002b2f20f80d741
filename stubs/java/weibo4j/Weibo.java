/*
 * Stand-in for the Sina weibo service (a sign-in and posting service, not rebuilt): it keeps
 * accounts and posts in memory. An account is made at its first sign-in; later sign-ins need
 * the same password. Not the real SDK.
 */
package weibo4j;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Weibo {

	private static final Map<String, String> accounts = new HashMap<String, String>();
	public static final List<Status> posts = new ArrayList<Status>();

	private final String user;
	private final String password;

	public Weibo(String user, String password) {
		this.user = user;
		this.password = password;
	}

	/** the account's name when the user and password are right */
	public String verifyCredentials() throws WeiboException {
		if (user == null || user.length() == 0 || password == null || password.length() == 0) {
			throw new WeiboException("user name and password are required");
		}
		synchronized (accounts) {
			String known = accounts.get(user);
			// An unknown user is registered here, whereas the real service rejects it.
			if (known == null) {
				accounts.put(user, password);
			} else if (!known.equals(password)) {
				throw new WeiboException("wrong password");
			}
		}
		return user;
	}

	public Status uploadStatus(String text, File picture) throws WeiboException {
		verifyCredentials();
		Status status = new Status(text);
		synchronized (posts) {
			posts.add(status);
		}
		return status;
	}
}
