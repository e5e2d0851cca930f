// Stand-in for the Google Play billing purchase flow: no purchase is ever made; every request is answered cancelled.
package com.ralnelia.gkbd.billing;

import android.app.Activity;
import android.content.Intent;

public class ActivityResultHandler {
	public interface Callback {
		// resultCode 0 = OK
		void onResult(int resultCode, String purchaseData);

		void onCancel();
	}

	// the request code of the purchase sheet, as the billing flow asks for its result
	static final int REQUEST_PURCHASE = 10001;

	private Activity activity;
	private Callback callback;

	public ActivityResultHandler(Activity activity, Callback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * Opens the purchase sheet for a result; the answer comes later, through handleResult.
	 */
	public void start(int productIndex) {
		Intent sheet = new Intent("com.ralnelia.gkbd.billing.PURCHASE");
		sheet.putExtra("productIndex", productIndex);
		activity.startActivityForResult(sheet, REQUEST_PURCHASE);
	}

	/**
	 * The purchase sheet's result: whatever comes back, no billing service stands behind it, so the
	 * request is cancelled and onResult is never called.
	 */
	public boolean handleResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PURCHASE)
			return false;
		callback.onCancel();
		return true;
	}
}
