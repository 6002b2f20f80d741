/*
 * Stand-in for the QQ weibo SDK's OAuth client; QQWeibo only creates it. Not the real SDK.
 */
package qq.utils;

public class OAuthClient {
}
