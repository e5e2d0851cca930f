/*
 * Shows a non-touchable popup holding a TrashPopup, centered horizontally on an anchor view.
 * setPopupShowing sizes the content from the screen rectangle, places it above the anchor in
 * portrait or just below it in landscape, and stores that placement in bounds relative to the
 * anchor, which containsPoint then tests. The content's open state is switched separately through
 * setContentVisible.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.util.DrawUtils;

public class AnchoredPopup extends PopupWindow {
	public AnchoredPopup(Context context, View anchor) {
		super(context);
		this.anchor = anchor;
		
		this.content = new TrashPopup(context, anchor);
		this.bounds = new Rect();
		
		// Touches pass through to the windows beneath, so callers do their own hit testing through
		// containsPoint.
		setTouchable(false);
		setBackgroundDrawable(null);
		setContentView(content);
	}
	
	public void setAnchor(View anchor) {
		this.anchor = anchor;
		this.content.setAnchor(anchor);
	}

	public boolean containsPoint(int x, int y) {
		if (!isShowing()) {
			return false;
		}
		
		if (x < bounds.left || x > bounds.right) {
			return false;
		}
		
		// A popup lying wholly above the anchor accepts every point at or above the anchor's top
		// edge, not only points inside its own rows.
		if (bounds.bottom < 0) {
			if (y <= 0) {
				return true;
			}
		}
		else  if (y >= bounds.top && y < bounds.bottom) {
			return true;
		}
		
		return false;
	}
	
	public boolean isContentShowing() {
		if (!isShowing()) {
			return false;
		}
		
		return content.getOpen();
	}
	
	public void setContentVisible(boolean visible) {
		if (content != null) {
			content.setOpen(visible);
		}
	}
	
	private View anchor;
	private Rect bounds;
	private TrashPopup content;
	
	public void setPopupShowing(boolean state) {
		// Every show or hide closes the content first, so it starts closed.
		setContentVisible(false);
		
		if (state) {
			DisplayInfo dinfo = DisplayInfo.getInstance(content.getContext());
			Rect rc = dinfo.getScreenRect();
			
			content.updateSize(rc);
			
			int width = content.popupWidth;
			int height = content.popupHeight;
			// center
			int x = (anchor.getWidth() - width) / 2;
			
			// For example, a 1080×1920 screen gives a margin of 1920 × 3 / 100 = 57. Portrait then
			// puts the top at -(114 + height), and landscape puts it at the anchor height plus 7.
			int margin = Math.max(rc.width(), rc.height()) * 3 / 100;
			int y = 0;
			if (rc.width() > rc.height()) {
				y = anchor.getHeight() + margin/8;
			}
			else {
				y = -(margin * 2 + height);
			}
			
			// The bounds are recorded before the window offset is added, so they stay relative to
			// the anchor, which is the frame containsPoint compares against.
			bounds.left = x;
			bounds.right = bounds.left + width;
			bounds.top = y;
			bounds.bottom = bounds.top + height;
			
			int[] offset = DrawUtils.getLocationInWindow(anchor);
			x += offset[0];
			y += offset[1];
			
	        // A popup already on screen is moved and resized in place rather than shown again.
	        if (isShowing()) {
	        	update(x, y, width, height);
	        }
	        else {
	        	this.setWidth(width);
	        	this.setHeight(height);
		        showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x, y);
			}
	        
	        this.content.requestLayout();
	        this.content.invalidate();
		}
		else {
			if (isShowing()) {
				dismiss();
			}
		}
	}
}
