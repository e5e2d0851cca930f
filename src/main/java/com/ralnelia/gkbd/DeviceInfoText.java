/*
 * Static helpers with no instances: two device flags other code can set, a store URL for a package
 * name, a view intent for the update URL that AppUpdater gives, and a two-line model and Android
 * release text.
 */
package com.ralnelia.gkbd;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.ralnelia.gkbd.loader.AppUpdater;

/**
 * Device flags and the texts and intents that name this device or the app's store page.
 */
public final class DeviceInfoText {
	public static boolean multiTouch = true;
	public static boolean disableJumpRelease = false;

	private DeviceInfoText() {
	}

	public static String getMarketUrl(String pkg) {
		return "market://details?id=" + pkg;
	}

	/**
	 * Opens this app's store page.
	 */
	public static Intent createIntent(Context ctx) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUpdater.getInstance(ctx).getUpdateUrl()));
		// Starting an activity from a context that is not an activity requires
		// FLAG_ACTIVITY_NEW_TASK, and the caller may pass any context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public static String getText(Context ctx) {
		return "Model: " + Build.MODEL + "\nAndroid: " + Build.VERSION.RELEASE;
	}
}
