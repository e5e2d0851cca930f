/*
 * Holds one shared instance built on the application context. The display metrics and the one-hand
 * flag are taken when it is made and again on each refresh(), while orientation, tablet size and
 * screen size are read live from the resources. The IME checks ask InputMethodManager and the
 * secure settings about this package. The shift state lives here so every reader sees one value:
 * setShiftState stores it with whether auto-capitalisation set it, and isCapStateOn consumes a
 * one-shot shift.
 */
package com.ralnelia.gkbd;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.ralnelia.gkbd.ui.SecureSettings;

import java.util.List;

/**
 * Shared display state: the app context, the display metrics and the keyboard shift state that the
 * keyboard, popups, sounds and the IME all read.
 */
public class DisplayInfo {
	private static DisplayInfo instance = null;

	private Context context;
	public DisplayMetrics displayMetrics;
	public boolean oneHandSupported;

	// 0 off, 1 on for one key, 2 locked
	private int shiftState = 0;
	// true when the last state was set by auto-capitalisation
	private boolean autoShift = false;

	public static DisplayInfo getInstance(Context ctx) {
		if (instance == null) {
			// The long-lived instance keeps the application context rather than the caller's; the
			// given context is used only if it has none.
			Context appContext = ctx.getApplicationContext();
			if (appContext == null)
				appContext = ctx;
			instance = new DisplayInfo(appContext);
		}
		return instance;
	}

	/**
	 * The instance made by getInstance(Context), or null before the first one.
	 */
	public static DisplayInfo getInstance() {
		return instance;
	}

	public static void openImeSettings(Context ctx) {
		Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
		// Needed because ctx may not be an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	public static void showImePicker(Context ctx) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showInputMethodPicker();
	}

	private DisplayInfo(Context ctx) {
		context = ctx;
		refresh();
	}

	public void refresh() {
		// Only refresh() updates these fields, so they keep the values of its last call.
		displayMetrics = context.getResources().getDisplayMetrics();
		oneHandSupported = !isTablet();
	}

	public boolean isLandscape() {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public boolean isTablet() {
		// A smallest width of 600dp or more counts as a tablet, e.g. 800dp gives true and 411dp
		// false; refresh() turns one-hand support off for tablets.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public Rect getScreenRect() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
	}

	public boolean isThanksEnabled() {
		return true;
	}

	public boolean isVoiceInputEnabled() {
		return true;
	}

	public boolean isImeEnabled() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		String pkg = context.getPackageName();
		List<InputMethodInfo> list = imm.getEnabledInputMethodList();
		for (InputMethodInfo info : list) {
			// Only the package name is compared, so any input method this package declares counts.
			if (pkg.equals(info.getPackageName()))
				return true;
		}
		return false;
	}

	public boolean isImeSelected() {
		String id = SecureSettings.getSecureString(context.getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD, "");
		// The default input method id starts with the package name and a slash when it belongs to
		// this app; the slash keeps a package whose name only begins with ours from matching, and
		// a missing setting reads as the empty default.
		return id.startsWith(context.getPackageName() + "/");
	}

	public int getShiftState() {
		return shiftState;
	}

	/**
	 * state should be 0, 1 or 2 as described on shiftState; no range check is made.
	 */
	public void setShiftState(int state, boolean auto) {
		shiftState = state;
		autoShift = auto;
	}

	public boolean isAutoShift() {
		return autoShift;
	}

	public boolean isShifted() {
		return shiftState != 0;
	}

	/**
	 * Releases a one-shot shift: from state 1 it goes back to 0 and returns true so the caller
	 * redraws; any other state is left alone and false is returned.
	 */
	public boolean isCapStateOn() {
		if (shiftState == 1) {
			shiftState = 0;
			autoShift = false;
			return true;
		}
		return false;
	}

	/**
	 * Caps lock is on, so auto-capitalisation must not change the state.
	 */
	public boolean isSuppressed() {
		return shiftState == 2;
	}
}
