package com.ralnelia.gkbd.popup;

/**
 * Adds only the empty onAction hook (tooltip action) to BasePopup; behaviour and the popupWindow
 * requirement are inherited unchanged.
 */
public class PopupImpl extends BasePopup {
	
	public void onAction() {}
}
