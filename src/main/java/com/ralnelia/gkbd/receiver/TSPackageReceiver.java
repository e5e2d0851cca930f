/*
 * Narrows package broadcasts down to four events and passes each one, with the package name and
 * full data string, to the listener given at construction. register must run before events can
 * arrive, and unregister stops delivery. The action codes let the listener tell an update apart
 * from a fresh install or an uninstall.
 */
package com.ralnelia.gkbd.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Passes package installs, changes, removals and replacements on to a listener while registered.
 * Action codes: 1 added, 2 changed, 4 removed, 5 replaced. An add or remove that is part of a
 * replace is not passed on; the replace that follows is.
 */
public class TSPackageReceiver extends BroadcastReceiver {
	public interface PackageChangeListener {
		void onPackageChanged(String packageName, int action, String dataString);
	}

	private PackageChangeListener listener;

	public TSPackageReceiver(PackageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Defaults to false, so a broadcast without the extra is treated as a standalone install
		// or removal.
		boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		int code;

		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			if (replacing)
				return;
			code = 1;
		} else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
			code = 2;
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			if (replacing)
				return;
			code = 4;
		} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			code = 5;
		} else {
			return;
		}

		// Package broadcasts carry a package: URI whose scheme-specific part is the bare package
		// name.
		String packageName = intent.getData().getSchemeSpecificPart();
		listener.onPackageChanged(packageName, code, intent.getDataString());
	}

	public void register(Context ctx) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// These broadcasts all carry package data, so without the package scheme the filter would
		// match none of them.
		filter.addDataScheme("package");
		ctx.registerReceiver(this, filter);
	}

	/**
	 * Errors, such as unregistering a receiver that is not registered, are ignored.
	 */
	public void unregister(Context ctx) {
		try {
			ctx.unregisterReceiver(this);
		} catch (Exception e) {
		}
	}
}
