/*
 * Stand-in for the Sina weibo SDK's error. Not the real SDK.
 */
package weibo4j;

public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
