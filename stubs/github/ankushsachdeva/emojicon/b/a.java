// Stand-in for the emojicon library (github.ankushsachdeva.emojicon): small emoji picker popup.
package github.ankushsachdeva.emojicon.b;

/**
 * Called when an emoji is tapped.
 */
public interface a {
	void a(github.ankushsachdeva.emojicon.a.a emojicon);
}
