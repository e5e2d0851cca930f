/*
 * Constant store identifiers: both methods ignore the context, one giving the short value for URLs
 * and the other the display name.
 */
package com.ralnelia.gkbd;

import android.content.Context;

/**
 * The store the app is distributed through.
 */
public final class Market {
	private Market() {
	}

	/**
	 * The value sent as &market= in server URLs.
	 */
	public static String getMarket(Context ctx) {
		return "google";
	}

	public static String getMarketName(Context ctx) {
		return "Google Play";
	}
}
