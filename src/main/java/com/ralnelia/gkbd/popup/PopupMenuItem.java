/*
 * Holds one menu entry's label, icon and click listener; this class only sets them, and nothing
 * here reads them back.
 */
package com.ralnelia.gkbd.popup;

import android.graphics.drawable.Drawable;
import android.view.View;

public class PopupMenuItem {
	private String label;
	private Drawable icon;
	private View.OnClickListener clickListener;
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
	
	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}
}
