/*
 * Stand-in for the Sina weibo SDK's status (a post): its id, author, text and picture.
 * Not the real SDK.
 */
package weibo4j;

public class Status {

	private final long id;
	private final String user;
	private final String text;
	private final String picture;

	Status(long id, String user, String text, String picture) {
		this.id = id;
		this.user = user;
		this.text = text;
		this.picture = picture;
	}

	public String getText() {
		return text;
	}
}
