/*
 * Hidden panel whose only behaviour is choosing its message text from the expired flag.
 * setExpired() updates the view tagged tv_message immediately. The class never changes its
 * visibility after the constructor hides it.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnelia.gkbd.util.ResourceResolver;

public class TSPurchaseConfirmViewAdlib extends LinearLayout {
	protected boolean initialized;

	private boolean expired;
	private AdlibConfirmCallback callback;

	public TSPurchaseConfirmViewAdlib(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.initialized = false;
		setVisibility(View.GONE);
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
		updateMessage();
	}

	/**
	 * Expired picks confirm_purchase with an empty fallback; otherwise confirm_purchase_no_exp
	 * with a null fallback. Nothing changes if the tagged view is missing.
	 */
	private void updateMessage() {
		ResourceResolver rr = ResourceResolver.getInstance(getContext());

		String confirmStr;

		if (expired) {
			confirmStr = rr.getStringByName("@string/confirm_purchase", "");
		} else {
			confirmStr = rr.getStringByName("@string/confirm_purchase_no_exp",
					null);
		}

		TextView tvMessage = (TextView) findViewWithTag("tv_message");
		if (tvMessage != null) {
			tvMessage.setText(confirmStr);
		}
	}

	/**
	 * The callback is stored, and its interface declares no methods.
	 */
	public void setCallback(AdlibConfirmCallback callback) {
		this.callback = callback;
	}

	public static interface AdlibConfirmCallback {
	}
}
