/*
 * Base for popups; dismissPopup requires popupWindow to be assigned first.
 */
package com.ralnelia.gkbd.popup;

import android.widget.PopupWindow;

public class BasePopup {
	protected PopupWindow popupWindow;

	public void dismissPopup() {
		popupWindow.dismiss();
	}
}
