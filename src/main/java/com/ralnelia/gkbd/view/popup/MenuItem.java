/*
 * Holds the type, icon and label of one popup menu entry, with the icon and label loaded from
 * resource ids when the entry is built.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

class MenuItem {
	public int type;
	public Drawable icon;
	public String text;

	public MenuItem(Context context, int type, int iconId, int textId) {
		Resources res = context.getResources();
		
		this.type = type;
		this.icon = res.getDrawable(iconId);
		this.text = res.getString(textId);
	}
}
