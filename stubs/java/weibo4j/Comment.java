/*
 * Stand-in for the Sina weibo SDK's comment type; the app only names the type. Not the real SDK.
 */
package weibo4j;

public class Comment {
}
