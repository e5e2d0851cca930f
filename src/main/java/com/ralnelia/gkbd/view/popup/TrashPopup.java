/*
 * Draws a trash icon, closed or open, sized from where an anchor view sits on the screen.
 * updateSize sets popupHeight from the space around the anchor and popupWidth from the closed
 * icon's aspect ratio, and onMeasure reports those two values, so updateSize must run again after
 * the anchor or display changes. setOpen only switches which icon onDraw paints.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.ResourceResolver;

/**
 * Trash icon view whose size follows the anchor view's position on screen.
 */
class TrashPopup extends View {
	private Drawable[] icons = new Drawable[2];
	private boolean open = false;
	private View anchor;
	
	public int popupWidth, popupHeight;
	
	public TrashPopup(Context context, View v) {
		super(context);
		ResourceResolver resolver = ResourceResolver.getInstance(context);
		icons[0] = resolver.getDrawableByName("trash_popup_close", null);
		icons[1] = resolver.getDrawableByName("trash_popup_open", null);
		anchor = v;
		updateSize(null);
	}

	public void setAnchor(View v) {
		anchor = v;
		updateSize(null);
	}
	
	public boolean getOpen() {
		return open;
	}
	
	public void setOpen(boolean open) {
		this.open = open;
		invalidate();
	}
	
	/**
	 * A null displayRect means the whole screen. Landscape takes 90% of the space below the anchor
	 * and portrait takes 70% of the space above it. Example: on a 1920x1080 screen, an anchor at
	 * y=600 with height 400 gives (1080-1000)*90/100 = 72, and a 40x50 icon then gives a width of
	 * 40*72/50 = 57.
	 */
	public void updateSize(Rect displayRect) {
		if(null == displayRect)
		    displayRect = DisplayInfo.getInstance(getContext()).getScreenRect();
		
		int bottomY = anchor.getHeight();
		
		popupWidth = displayRect.height();
		int v[] = DrawUtils.getLocationOnScreen(anchor);
		
		if (displayRect.width() > displayRect.height()) {
			popupHeight = displayRect.height() - (v[1] + bottomY);
			popupHeight *= 90;
			popupHeight /= 100;
		} else {
			popupHeight = v[1];
			popupHeight *= 70;
			popupHeight /= 100;
		}
		
		int iw = icons[0].getIntrinsicWidth();
		int ih = icons[0].getIntrinsicHeight();
		
		double scale = (double) iw * popupHeight / ih;
		popupWidth = (int) scale;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Drawable icon;
		// The open icon is drawn while open, the closed icon otherwise.
		if (open)
			icon = icons[1];
		else
			icon = icons[0];
		if (icon != null) {
			icon.setBounds(0, 0, getWidth(), getHeight());
			icon.draw(canvas);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(popupWidth, widthMeasureSpec), resolveSize(popupHeight, heightMeasureSpec));
	}
	
}
