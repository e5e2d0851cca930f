// Stand-in for the emojicon library (github.ankushsachdeva.emojicon): small emoji picker popup.
package github.ankushsachdeva.emojicon.a;

/**
 * One emoji.
 */
public class a {
	private String emoji;

	public a(String emoji) {
		this.emoji = emoji;
	}

	public String a() {
		return emoji;
	}
}
