/*
 * Stand-in for the QQ weibo SDK's account bean: the account's name. Not the real SDK.
 */
package qq.beans;

public class Account {

	private final String name;

	public Account(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
