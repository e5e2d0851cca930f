// Stand-in for the Google Play billing purchase flow: no purchase is ever made; every request is cancelled.
package com.ralnelia.gkbd.billing;

import android.app.Activity;
import android.content.Intent;

public class ActivityResultHandler {
	public interface Callback {
		// resultCode 0 = OK
		void onResult(int resultCode, String purchaseData);

		void onCancel();
	}

	private Activity activity;
	private Callback callback;

	public ActivityResultHandler(Activity activity, Callback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * No billing service here: the request is cancelled at once and onResult is never called.
	 */
	public void start(int productIndex) {
		callback.onCancel();
	}

	/**
	 * No purchase flow was started, so no activity result is this handler's.
	 */
	public boolean handleResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
