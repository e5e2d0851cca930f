/*
 * Adds visible time to totalActiveMillis by pairing each onActive timestamp with the next
 * onInactive.
 */
package com.ralnelia.gkbd.session;

import android.content.Context;

/**
 * Adds up how long the keyboard has been shown.
 */
public class InputSessionTracker {
	private static InputSessionTracker instance = null;

	// when the keyboard was last shown, 0 while hidden
	private long activeSince = 0;
	private long totalActiveMillis = 0;

	public static InputSessionTracker getInstance(Context ctx) {
		if (instance == null)
			instance = new InputSessionTracker();
		return instance;
	}

	private InputSessionTracker() {
	}

	public void onActive() {
		activeSince = System.currentTimeMillis();
	}

	/**
	 * A second onInactive, or one with no onActive before it, adds nothing because activeSince is
	 * 0; a second onActive before this call restarts the interval.
	 */
	public void onInactive() {
		if (activeSince > 0) {
			totalActiveMillis += System.currentTimeMillis() - activeSince;
			activeSince = 0;
		}
	}
}
