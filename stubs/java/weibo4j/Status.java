/*
 * Stand-in for the Sina weibo SDK's status (a post): its text. Not the real SDK.
 */
package weibo4j;

public class Status {

	private final String text;

	Status(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
