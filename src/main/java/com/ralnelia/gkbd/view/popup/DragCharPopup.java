/*
 * Shows one character or arrow in a non-touchable bubble above a point given relative to an anchor
 * view. Callers first pick the symbol with showChar or showArrowForKeyCode, then call
 * setVisibleAt, which shows, moves or dismisses the window. DragCharView draws the bubble and
 * fixes its size.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.ralnelia.gkbd.skin.PopupStyle;
import com.ralnelia.gkbd.util.DrawUtils;

public class DragCharPopup extends PopupWindow {
	private DragCharView contentView;

	/** Anchor for location */
	private View anchorView;

	public DragCharPopup(Context context, View anchor) {
		super(context);

		this.anchorView = anchor;
		contentView = new DragCharView(context);

		// A non-touchable popup gets no touch events, so touches reach the window beneath it while
		// the bubble is shown.
		setTouchable(false);
		setBackgroundDrawable(null);
		setContentView(contentView);
	}

	public void setAnchor(View anchor) {
		anchorView = anchor;
	}

	public int getLabelHeight() {
		return contentView.symbolHeight;
	}

	public void showArrowForKeyCode(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			showChar('▲');
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			showChar('▼');
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			showChar('▶');
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			showChar('◀');
			break;
		default:
			// Any other key code shows a space, which DragCharView draws as its space icon rather
			// than as text.
			showChar(' ');
			break;
		}
	}

	public void showChar(char description) {
		if (contentView != null) {
			contentView.setSymbol(description);
			contentView.requestLayout();
			contentView.invalidate();
		}
	}

	public void setTheme(PopupStyle theme) {
		if (contentView != null) {
			contentView.setTheme(theme);
		}
	}

	public void setVisibleAt(int x, int y, boolean visible) {
		if (visible) {
			int width = contentView.symbolWidth;
			int height = contentView.symbolHeight;

			// Centers the bubble on x and lifts its top two bubble heights above y. With width 162
			// and height 243, a point at (500, 900) becomes (419, 414), so the bubble's bottom
			// sits one full height above the point.
			x -= width / 2;
			y -= height*2;

			// Turns anchor-relative coordinates into window coordinates, which showAtLocation and
			// update expect with TOP|LEFT gravity.
			int[] anchorLoc = DrawUtils.getLocationInWindow(anchorView);
			x += anchorLoc[0];
			y += anchorLoc[1];

			// A window that is already open is only moved and resized; a new one needs its size
			// set before showAtLocation.
			if (isShowing()) {
				update(x, y, width, height);
			} else {
				setWidth(width);
				setHeight(height);
				showAtLocation(anchorView, Gravity.TOP | Gravity.LEFT, x, y);
			}
			contentView.requestLayout();
			contentView.invalidate();
		} else {
			if (isShowing()) {
				dismiss();
			}
		}
	}
}
