/*
 * Shows a bubble for the pressed key above its bounds, in a popup window anchored to the keyboard
 * view. showKeyAt takes the bubble layout from the current skin and binds the key into
 * KeyPopupView. Unless the same key is already showing, it converts the key bounds to screen
 * coordinates and back to anchor coordinates, adds the anchor's window position and clamps the
 * result to the anchor's width. contentView.key records what is shown, and dismissKey clears it so
 * the next show places the popup again.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.skin.KeyLayout;
import com.ralnelia.gkbd.skin.KeyStyle;
import com.ralnelia.gkbd.skin.Skin;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.cache.PooledRect;
import com.ralnelia.gkbd.util.cache.RectPool;
import com.ralnelia.gkbd.view.keyboard.KeyLabelDrawable;
import com.ralnelia.input.koreanlite.TSGlobalIME;

/**
 * Non-touchable bubble above a pressed key; content comes from the provider and drawing is done by
 * KeyPopupView.
 */
public class KeyPopupOverlay extends PopupWindow {	
	public interface KeyPopupContentProvider {
		public CharSequence getLabel(KeyDefinition key);
		public Drawable getDrawable(KeyDefinition key);
		public float getTextSize(KeyDefinition key);
	}
	
	private KeyPopupContentProvider contentProvider;
	private KeyPopupView contentView;
	private View anchorView;
	
	public KeyPopupOverlay(Context context, View anchorView, KeyPopupContentProvider contentProvider) {
		super(context);
		
		this.anchorView = anchorView;
		this.contentProvider = contentProvider;
		this.contentView = new KeyPopupView(context, contentProvider);
		
		// The popup takes no touches, so presses keep going to the keyboard.
		setTouchable(false);
        
		// No popup background; everything visible is drawn by KeyPopupView.
		setBackgroundDrawable(null);       
        setContentView(contentView);
	}
	
	/**
	 * Dismisses first, because an open popup would stay placed against the old anchor.
	 */
	public void setAnchorView(View anchorView) {
		if (isShowing()) {
			dismissKey();
		}
		
		this.anchorView = anchorView;
	}
	
	/**
	 * Redraws the current content without moving or resizing the popup.
	 */
	public void refresh() {
		if (contentView != null) {
			contentView.invalidate();
		}
	}
	
	public void dismissKey() {
		if (isShowing()) {
			// Clearing the key makes the next showKeyAt see a changed key and position the popup
			// again.
			contentView.key = null;
			dismiss();
		}
	}
	
	public void showKey(KeyDefinition key) {
		showKeyAt(key, null);
	}
	
	/**
	 * A null key dismisses the popup; a missing skin or bubble layout also dismisses it instead of
	 * showing stale content.
	 */
	public void showKeyAt(KeyDefinition key, View anchor) {
		// There is nothing to hide and nothing to show.
		if ((null == key) && (false == isShowing())) {
    		return;
    	}
    	
    	if (null == key) {
    		dismissKey();
    		return;
    	}
    	
    	Skin skin = TSGlobalIME.getInstance().loadCurrentSkin();
    	if (skin == null) {
    		dismissKey();
    		return;
    	}
    	
    	KeyLayout bubbleLd = skin.getBubble();
    	if (null == bubbleLd) {
    		dismissKey();
    		return;
    	}
    	
    	KeyStyle keyInfo = bubbleLd.getKey(key);
    	
    	KeyDefinition prevKey = contentView.key;
    	// The content is rebound even for the same key, so a changed label or drawable shows on
    	// the redraw below.
    	contentView.bind(key, keyInfo, bubbleLd);
    	
    	// The same key while already showing only needs a redraw, not a move.
    	if ((contentView != null) && (prevKey == key) && (isShowing())) {
    		contentView.invalidate();
    		return;
    	}
    	
    	RectPool rectPool = RectPool.getInstance();
    	PooledRect pooledSrcRect = null;
    	Rect srcRect = null;
    	
    	// The conversions below reassign srcRect, so pooledSrcRect keeps the pooled instance that
    	// is recycled later.
    	pooledSrcRect = rectPool.obtainFrom(key.getBounds());
		srcRect = pooledSrcRect.rect;
    	    	
    	srcRect.set(key.getBounds());
    	
    	// When an anchor is given, the key bounds are taken as relative to it; otherwise they are
    	// taken as relative to anchorView.
    	if (anchor != null) {
    		srcRect = DrawUtils.toScreenRect(anchor, srcRect);
    	}
    	else {
    		srcRect = DrawUtils.toScreenRect(anchorView, srcRect);
    	}
    	    	
    	int w = contentView.getContentWidth();
    	int h = contentView.getContentHeight();
		
    	// The bubble overlaps the key by this inset; a dynamic KeyLabelDrawable on a slidable key
    	// can replace it.
    	int hInset = (int)bubbleLd.offset;
    	if (key.slidable) {
    		Drawable dr = contentProvider.getDrawable(key);
    		
        	if ((dr != null) && (dr instanceof KeyLabelDrawable)) {
        		KeyLabelDrawable kld = (KeyLabelDrawable)dr;
        		
        		if (kld.isDynamic()) {
        			hInset = kld.getInset();
        		}
        	}
		}
    	
		// Passing through screen coordinates brings bounds from either view into anchorView's
		// space.
		srcRect = DrawUtils.toViewRelative(anchorView, srcRect);
    	    	
    	// Places the bubble above the key and centered on it; for example, a top of 100, an inset
    	// of 10 and h of 80 give y = 30.
    	int y = srcRect.top + hInset - h;
		// Centers the bubble on the key; for example, a left of 100, key width 80 and bubble width
		// 120 give x = 100 + (80 - 120) / 2 = 80.
		int x = srcRect.left + (srcRect.width() - w) / 2;
		
		int[] viewPos = DrawUtils.getLocationInWindow(anchorView);
		
		// showAtLocation and update take window coordinates, so the anchor's position in its
		// window is added.
		x += viewPos[0];
		y += viewPos[1];
		
    	if(x < 0){
    		// The left edge is held at the window's left edge.
    		x = 0;
    	}
    	
    	// The pooled rect is released only on this path; the early returns above happen before it
    	// is obtained.
    	rectPool.recycle(pooledSrcRect);
    	
    	// The measured width of the anchor sets the right bound for the clamp below.
    	int kbdWidth = anchorView.getMeasuredWidth();
    	// Clamps the bubble so it never extends past the right edge of the anchor view.
    	if (x+ w > viewPos[0]+kbdWidth ){
    		// For example, with viewPos[0] at 0, a width of 1080 and w of 200, an x of 950 becomes
    		// 880.
    		x = viewPos[0]+kbdWidth - w;
    	}
		if (isShowing()) {
            // While visible, the popup is moved and resized in place instead of being shown again.
            update(x, y, w, h);
            refresh();
        }
        else {
        	// Size is set before showing because update is only used while the popup is visible.
        	if ((getWidth() != w) || (getHeight() != h) || anchor != null) {
	            // A given anchor makes the size get set even when it appears unchanged.
	            setWidth(w);
	            setHeight(h);
            }
        	showAtLocation(anchorView, Gravity.LEFT | Gravity.TOP, x, y);
        }
	}
}
