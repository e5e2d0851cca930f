/*
 * Keeps one lazily made instance that holds an application context, and reads or writes the
 * debug_mode flag through SettingsStore on every call, so nothing is cached here; getUserKey turns
 * that flag into "true" or an empty string.
 */
package com.ralnelia.gkbd;

import android.content.Context;

import com.ralnelia.gkbd.settings.SettingsStore;

/**
 * App-wide switches kept in SettingsStore.
 */
public class AppSettings {
	private static AppSettings instance = null;

	private Context context;

	public static AppSettings getInstance(Context ctx) {
		if (instance == null)
			instance = new AppSettings(ctx);
		return instance;
	}

	private AppSettings(Context ctx) {
		// Falls back to the given context when it has no application context.
		context = ctx.getApplicationContext();
		if (context == null)
			context = ctx;
	}

	public boolean isDebugMode() {
		return SettingsStore.getInstance(context).getBoolean("debug_mode", false);
	}

	public void setDebugMode(boolean on) {
		SettingsStore.getInstance(context).putBoolean("debug_mode", on);
	}

	/**
	 * Sent as &debug=; non-empty only in debug mode.
	 */
	public String getUserKey() {
		return isDebugMode() ? "true" : "";
	}
}
