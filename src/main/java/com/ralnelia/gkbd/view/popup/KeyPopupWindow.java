/*
 * Hosts KeyPopupView2 in a touchable popup window placed above the long-pressed key. showKey sets
 * up the content from the current skin's long-press style, centers the popup over the key, clamps
 * it to the screen, then converts to window coordinates through the anchor; a null key closes it.
 * A touch interceptor records whether a finger is down, for isPressing. KeyPopupListener receives
 * the chosen key, or null, and through isEnabled decides whether the number toggle cell is added.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.skin.KeyboardStyle;
import com.ralnelia.gkbd.skin.Skin;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.input.koreanlite.TSGlobalIME;

public class KeyPopupWindow extends PopupWindow {

	private KeyPopupView2 content;

	/** Anchor for location */
	private View anchorView;

	/** Currently shown label */
	private KeyDefinition currentKey=null;

	/** True while a finger is down on the popup */
	private boolean pressing;

	public KeyPopupWindow(Context context, View anchor, KeyPopupListener listener) {
		super(context);

		anchorView = anchor;
		content = new KeyPopupView2(context, listener);

		setTouchable(true);
		setBackgroundDrawable(null);
		setContentView(content);

		// Events forwarded from the keyboard view go to the content directly and do not pass here.
		setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					pressing = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					pressing = false;
					break;
				}
				return false;
			}
		});
	}

	public boolean isPressing() {
		return pressing;
	}

	public void setAnchor(View anchor) {
		if(isShowing()){
			dismiss();
		}
		// Any open popup is dismissed first, since it was placed relative to the old anchor.
		anchorView = anchor;
	}
	
	public boolean hasToggleKey(){
		return content.isToggleKey;
	}

	public void showKey(KeyDefinition currentKey, boolean shifted, KeyPopupOverlay listener, boolean rightToLeft) {

		this.currentKey = currentKey;

		// A null key clears the overlay preview and closes the window.
		if (this.currentKey == null) {
			if (listener != null)
				listener.dismissKey();
			if (isShowing()) {
				dismiss();
			}
			return;
		}

		// Without a skin or a long-press style, returns early and leaves any shown popup
		// unchanged.
		Skin skin = TSGlobalIME.getInstance().loadCurrentSkin();
		if (skin == null)
			return;
		KeyboardStyle theme = skin.getLongPressPopup();
		if (theme == null)
			return;

		content.setupKeys(anchorView, this.currentKey, shifted, theme, listener, rightToLeft);
		float width = content.keyWidth;
		// 20 px of extra height; with y = top+10-height the popup overlaps the key by 10 px. A key
		// at top 300 and content height 200 give y = 90, so the popup's bottom is at 310.
		float height = content.keyHeight + 20;

		Rect r=currentKey.getBounds();
		float y=r.top+10-height;
		// Centered on the key; a key spanning 100 to 200 with a popup 500 wide gives -100, which
		// is clamped to 0.
		float x=(r.left+r.right-width)/2;
		if(x<0)
			x=0;

		Rect bounds = DisplayInfo.getInstance(content.getContext()).getScreenRect();

		// Pulls the popup back inside the right screen edge.
		if(x+width>bounds.width())
			x=bounds.width()-width;

		if(x+width>bounds.width())
			x=bounds.width()-width;

		// A small toggle's popup is bottom-aligned with the anchor, or top-aligned when shorter
		// than it. It sits at the left edge for keys in the left half, otherwise just left of the
		// key.
		if (content.isSmallToggle) {
			y = anchorView.getHeight() - height;
			if (y > 0)
				y = 0;
			if (r.right < bounds.width() / 2)
				x = 0;
			else
				x = r.left - width;
		}

		int[] anchorLoc = DrawUtils.getLocationInWindow(anchorView);
		x += anchorLoc[0];
		y += anchorLoc[1];
		// When the popup would rise above the window origin, it may extend at most a quarter of
		// the anchor's window offset. With an offset of 800, a y of -350 becomes -200.
		int limitY=-(anchorLoc[1]/4);
		if((y<0)&&(anchorLoc[1]>0))
			if(y<limitY)
				y=limitY;

		if (isShowing()) {
			// Adding .99 before truncating rounds fractional sizes up, so 100.2 becomes 101 while
			// 100.0 stays 100.
			update((int) x, (int) y, (int)(width+.99f), (int)(height+.99f));
		} else {
			setWidth((int)(width+.99f));
			setHeight((int)(height+.99f));
			showAtLocation(anchorView, Gravity.TOP | Gravity.LEFT,
					(int) x, (int) y);
		}

		content.requestLayout();
		content.invalidate();
	}

	public interface KeyPopupListener {
		void onKeySelected(KeyDefinition key);

		boolean isEnabled();
	}
}
