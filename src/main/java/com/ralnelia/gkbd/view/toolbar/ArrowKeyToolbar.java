/*
 * Provides a toolbar of arrow keys that are loaded once from the "kbd_arrow_key" JSON into a
 * KeyRow and shared through a single instance. A touch runs press, move, release: onPress and
 * onMove keep the key under the finger in pressedIndex and show a DragCharPopup with that key's
 * arrow, and onRelease sends the key. onDraw2 lays the keys out only when the toolbar size
 * changes, then paints four arrows with a highlight on the pressed one and dividers between them.
 */
package com.ralnelia.gkbd.view.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.key.KeyRow;
import com.ralnelia.gkbd.skin.LabelKeyStyle;
import com.ralnelia.gkbd.skin.PopupStyle;
import com.ralnelia.gkbd.skin.Skin;
import com.ralnelia.gkbd.util.ArrowDrawable;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.FontManager;
import com.ralnelia.gkbd.util.JsonLoader;
import com.ralnelia.gkbd.util.cache.PooledRect;
import com.ralnelia.gkbd.util.cache.RectPool;
import com.ralnelia.gkbd.view.keyboard.KeyboardView2;
import com.ralnelia.gkbd.view.popup.DragCharPopup;
import com.ralnelia.input.koreanlite.TSGlobalIME;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArrowKeyToolbar extends BaseToolbar {
	/**
	 * Single shared instance; getInstance rebinds it to a new view instead of reloading the keys.
	 */
	private static ArrowKeyToolbar instance;
	
	DragCharPopup popup;
	ArrowDrawable keyDrawables[];
	private RectF keyRects[];
	private int pressedIndex = -1;
	private float textSize;
	private int cachedWidth;
	private int cachedHeight;
	
	KeyRow keys;
	final int arrowCount = 2;
	
	private ArrowKeyToolbar(View view) {
		super(view);

		Context context = getContext();

		try {
			keys = new KeyRow();
			JSONObject json;
			JSONArray array;
			json = JsonLoader.loadJsonFromContext(context, "kbd_arrow_key");

			array = json.getJSONArray("key");

			final int length = array.length();
			
			for (int i = 0; i < length; i++) {
				JSONObject k = array.getJSONObject(i);
				KeyDefinition kd = new KeyDefinition(k);
				keys.addKey(kd);
			}
		} catch (Exception e) {
			// With keys null, findKeyIndex returns -1 for every touch, so no key can be pressed.
			keys = null;
			e.printStackTrace();
		}
	}
	
	
	public static ArrowKeyToolbar getInstance(View view) {
		if (instance == null) {
			instance = new ArrowKeyToolbar(view);
		} else {
			instance.setView(view);
		}
		return instance;
	}

	/**
	 * The popup is created once and after that only re-anchored, so the same popup object keeps
	 * whatever theme onKeyboardChanged gave it.
	 */
	@Override
	public void setView(View view) {
		super.setView(view);
		if (popup == null) {
			popup = new DragCharPopup(view.getContext(), this.view);
		} else {
			popup.setAnchor(this.view);
		}
	}
	
	@Override
	public void onKeyboardChanged(Skin skin) {
		PopupStyle ps = null;

		try {
			ps = skin.getToolbar().dragToolbar;
		} catch (Exception e) {
			// Ignore error
		}	
		
		if (ps == null)
			return;
		
		if (popup != null) {
			popup.setTheme(ps);
		}
		invalidateView();
	}

	@Override
	public void reset() {
		super.reset();
		
		if (popup != null && popup.isShowing()) {
			popup.setVisibleAt(0, 0, false);
		}
	}	
	
	@Override
	protected void onDraw2(Canvas canvas) {
		Paint p = DrawUtils.obtainPaint(FontManager.getInstance().getTypeface());
		
		layoutKeys(p);
		
		p.setTextSize(textSize);
		
		Skin skin = TSGlobalIME.getInstance().loadCurrentSkin();
		Drawable overImage = null;
		
		try {
			overImage = skin.getToolbar().divider;
		} catch (Exception e) {
			// No skin defined
		}
		
		int h = getHeight2();
		// Dividers span the middle 60% of the height. With h=50 they run from 10 to 40.
		int lineTop = (int) (h*.2f);
		int lineBottom = h - lineTop;
		
		float round = h * .1f;
		
		KeyDefinition kd = keys.getKey(0);
		LabelKeyStyle ks = (skin == null) ? null : skin.findKeySkin(kd); 
		int color;
		
		p.setTextAlign(Paint.Align.CENTER);
		
		int overBgColor = (skin != null) ? skin.getOverBgColor() : 0;
		
		// Only the first arrowCount * 2 = 4 keys are drawn. Each ArrowDrawable takes its direction
		// from its key code once, when it is created, and after that is only moved and recoloured.
		// Exceptions are caught so the paint below is still recycled.
		try {
			if (keyDrawables == null) 
				keyDrawables = new ArrowDrawable[arrowCount * 2];
			
			for (int i = 0; i < arrowCount * 2; i++) {
				if (i == pressedIndex) {
					p.setColor(overBgColor);
					canvas.drawRoundRect(keyRects[i], round, round, p);
					color = (ks == null) ? 0xff000000 : ks.overTextColor;
				} else {
					color = (ks == null) ? 0xff000000 : ks.textColor;
				}
				p.setColor(color);
				
				kd = keys.getKey(i);
				Rect bound = kd.getBounds();
				if (keyDrawables[i] == null) {
					keyDrawables[i] = new ArrowDrawable();
					keyDrawables[i].setDirection(
					  ArrowDrawable.arrowKeyToDirection(kd.keyCode));
				}
				keyDrawables[i].setBoundsFromRectF(keyRects[i]);
				keyDrawables[i].setColor(color);
				keyDrawables[i].draw(canvas);
				
				// The divider fills the last 2px of the key's bounds, which is the strip that
				// layoutKeys keeps out of every keyRect except the last.
				if (overImage != null && i != arrowCount * 2 - 1) {
					DrawUtils.drawDrawableAt(canvas, overImage, 
					  bound.right - 2, lineTop, bound.right, lineBottom);
				}
			}
		} catch( Exception e) {
			e.printStackTrace();
		}

		DrawUtils.recyclePaint(p);
	}

	@Override
	protected boolean onPress(float x, float y) {
		// updatePopup runs before the early return, so a press outside every key still hides the
		// popup.
		pressedIndex = findKeyIndex(x, y);
		
		updatePopup();
		
		if (pressedIndex < 0)
			return false;
		
		invalidateView();
		
		KeyboardView2 kbdView = KeyboardView2.getInputView();
		if (kbdView != null) {
			kbdView.playDefaultFeedback();
		}
		
		return true;
	}

	@Override
	protected void onMove(float x, float y) {
		// Work is done only when the finger crosses into another key or off all keys. Moving off
		// all keys gives -1, which hides the popup.
		int i = findKeyIndex(x, y);
		if (i != pressedIndex) {
			pressedIndex = i;
			
			updatePopup();
			
			invalidateView();
		}
	}
	
	@Override
	protected void onRelease(float x, float y) {
		popup.setVisibleAt(0, 0, false);
		
		if (pressedIndex > -1) {
			sendKey(keys.getKey(pressedIndex));
			
			pressedIndex = -1;
			updatePopup();
			invalidateView();
		}		
	}
	
	private void sendKey(KeyDefinition kd) {
		try {
			// If the input view is absent or its key handling throws, the key code goes straight
			// to the IME instead.
			KeyboardView2.getInputView().onKeyPress(kd, false, 0);
		} catch (Exception e) {
			TSGlobalIME.getInstance().onKeyAction(kd.keyCode, 0);
		}
	}
	
	private void updatePopup() {
		if (pressedIndex > -1) {
			Skin skin = TSGlobalIME.getInstance().loadCurrentSkin();

			KeyDefinition kd = keys.getKey(pressedIndex);
			Rect r = kd.getBounds();
			// The popup is centred horizontally over the key, and its y is the popup's label
			// height rather than a key position.
			float left = (r.left + r.right) / 2.0f;
			float top = 0;
	
			popup.showArrowForKeyCode(kd.keyCode);
			
			// Shift x and y relative to entire keyboard frame
			popup.setVisibleAt((int)(left) + bounds.left, 
			  (int) (top + popup.getLabelHeight()), true);
		} else {
			popup.setVisibleAt(0, 0, false);
		}
	}
	
	private int findKeyIndex(float x, float y) {
		int ix = (int)x, iy = (int)y;
		try {
			final int count = keys.getKeyCount();
			KeyDefinition kd;
			
			for (int i = 0; i < count; i++) {
				kd = keys.getKey(i);
				if (kd.contains(ix, iy))
					return i;
			}
		} catch (Exception e) {
			// ignore exception
		}
		return -1;
	}
	
	private void layoutKeys(Paint p) {
		// Boundary
		final int width = getWidth2();
		final int height = getHeight2();

		// Layout and text size are recomputed only when the width or height changes.
		if (cachedWidth == width && cachedHeight == height)
			return;
		
		RectPool rectPool = RectPool.getInstance();
		PooledRect pooledRect = rectPool.obtain(0, 0, width, height);
		
		Rect rect = pooledRect.rect;
		
		keys.layout(0, rect, 0);
		rectPool.recycle(pooledRect);
		
		final int keyCount = keys.getKeyCount();

		if (keyRects == null) {
			keyRects = new RectF[keyCount];
		}
		
		// Both gaps are 10% of the height. Example: a height of 100 and key bounds 0..200 give a
		// keyRect from x 5 to 193 (5 + 2 + 5 taken off the right) and from y 10 to 90. The last
		// arrow loses no 2px, so it ends at 195.
		final float gapX = height * 0.1f;
		final float gapY = height * 0.1f;

		for (int i = 0; i < keyCount; i++) {
			Rect b = keys.getKey(i).getBounds();
			
			if (keyRects[i] == null) {
				keyRects[i] = new RectF(b.left, b.top, b.right, b.bottom);
			} else {
				keyRects[i].left = b.left;
				keyRects[i].top = b.top;
				keyRects[i].right = b.right;
				keyRects[i].bottom = b.bottom;
			}
			
			// Inset each key; all but the last arrow leave 2px for the separator
			keyRects[i].left += gapX / 2;
			if (i != arrowCount * 2 - 1)
				keyRects[i].right -= 2;

			keyRects[i].right -= gapX / 2;			
			keyRects[i].top += gapY;
			keyRects[i].bottom -= gapY;
		}

		// The text size is fitted once per size change, to a "◀" glyph inside the first key's
		// width and 70% of its height.
		textSize = DrawUtils.searchTextSize(p, "◀", keyRects[0].width(), 
		  keyRects[0].height() * 0.7f);
		
		p.setTextSize(textSize);
		
		cachedWidth = width;
		cachedHeight = height;
	}
}
