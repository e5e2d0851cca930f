package com.ralnelia.gkbd.popup;

/**
 * Adds nothing to BasePopup; behaviour and the popupWindow requirement are inherited unchanged.
 */
public class PopupImpl extends BasePopup {
	
}
