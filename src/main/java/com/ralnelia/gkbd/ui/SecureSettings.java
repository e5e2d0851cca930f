/*
 * Reads values from Settings.Secure through the given ContentResolver, substituting the caller's
 * default when a setting is missing.
 */
package com.ralnelia.gkbd.ui;

import android.content.ContentResolver;
import android.provider.Settings;

public class SecureSettings {
	public static String getSecureString(ContentResolver cr, String name, String defaultValue) {
		String value = Settings.Secure.getString(cr, name);
		// Settings.Secure.getString gives null for an absent name, which becomes defaultValue.
		return (value == null) ? defaultValue : value;
	}

	public static float getSecureFloat(ContentResolver cr, String name, float defaultValue) {
		// Returns defaultValue when the setting is absent or not a valid number.
		return Settings.Secure.getFloat(cr, name, defaultValue);
	}
}
