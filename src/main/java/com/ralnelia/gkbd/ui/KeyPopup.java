/*
 * Popup window whose content is a VoiceInputView built from the anchor view and the selection
 * callback; dismissPopup resets that view before hiding the window.
 */
package com.ralnelia.gkbd.ui;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

public class KeyPopup extends PopupWindow {
	private VoiceInputView content;
	private View anchor;

	public interface Callback {
        public void onKeySelected(String keyLabel);
    }
	
	public KeyPopup(Context context, View anchor, final Callback callback) {
		super(context);
		this.anchor = anchor;
		content = new VoiceInputView(context, anchor, callback);
		setTouchable(true);
        setBackgroundDrawable(null);
        setContentView(content);
	}
	
	/**
	 * Only the field changes; the content view keeps the anchor it was built with.
	 */
	public void setAnchor(View anchor) {
		this.anchor = anchor;
	}
	
	public void dismissPopup() {
		// Runs even when the popup is not showing, so the content is cleared either way.
		content.reset();
		if (isShowing())
			dismiss();
	}
}
