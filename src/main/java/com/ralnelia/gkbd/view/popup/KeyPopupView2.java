/*
 * Lays out and draws the grid of alternate keys shown on a long press and turns touches into a
 * selection. setupKeys must run before drawing or measuring: it sizes cells from the anchor
 * keyboard's measured size, writes popup-local bounds into each long-press KeyDefinition, and
 * stores each key's row and column in its layoutWeight and spanCount. findKeyIndex reads those
 * back to widen the hit areas of edge keys. Touches update pressedIndex, mirror the pressed key
 * through KeyPopupOverlay, and on release report the choice to the KeyPopupListener. For the
 * number toggle key, when the listener is enabled, an extra "?123" key takes the last cell of the
 * first row.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.skin.Fill;
import com.ralnelia.gkbd.skin.KeyboardStyle;
import com.ralnelia.gkbd.skin.LabelKeyStyle;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.RectUtils;
import com.ralnelia.gkbd.util.cache.PooledRect;
import com.ralnelia.gkbd.util.cache.RectPool;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

class KeyPopupView2 extends View {

	// Popup size
	public int keyWidth;
	/**
	 * keyWidth and keyHeight hold the size of the whole popup, not of one key; onMeasure and
	 * KeyPopupWindow read them.
	 */
	public int keyHeight;
	/**
	 * True for key code 123 with layoutWeight below 3; KeyPopupWindow then places the popup beside
	 * the key instead of above it.
	 */
	public boolean isSmallToggle;

	private final boolean disabled;

	/** '?123' key for long-pressed symbol toggle */
	private static KeyDefinition numberToggleKey;

	// State
	private KeyDefinition key;
	private boolean shifted;

	private boolean hasNumberRow;
	public boolean isToggleKey;
	/**
	 * -1 means no key is pressed. setupKeys sets 0 for ordinary keys so the first key starts
	 * highlighted.
	 */
	private int pressedIndex;
	private String cachedSymbolLabel;

	/**
	 * Grid dimensions from the last layout. getKeyAt uses columnCount as the row width, and
	 * findKeyIndex uses both to find edge keys.
	 */
	private int rowCount;
	private int columnCount;

	// Sizes
	private float textSize;
	/**
	 * Both sizes are computed only while textSize is still zero, so later layouts reuse the sizes
	 * from the first one.
	 */
	private float smallTextSize;

	// Drawables
	private KeyboardStyle theme;

	/**
	 * Popup-local rectangle covering the whole popup, used to clip the background.
	 */
	private Rect bounds;
	private boolean rightToLeft;

	private KeyPopupOverlay listener;
	private KeyPopupWindow.KeyPopupListener callback;

	public KeyPopupView2(Context context, KeyPopupWindow.KeyPopupListener callback) {
		super(context);

		this.disabled = false;
		this.callback = callback;
		this.pressedIndex = -1;
	}

	public void setupKeys(View anchor, KeyDefinition key, boolean shifted,
						  KeyboardStyle theme, KeyPopupOverlay listener, boolean rightToLeft) {

		// Reset before countKeys runs below, so a key that is not a toggle never keeps the extra
		// cell from an earlier toggle key.
		hasNumberRow=false;

		// 123: number toggle key code
		isToggleKey=key!=null&&key.keyCode==123;
		this.rightToLeft=rightToLeft;

		this.theme = theme;
		this.key = key;
		this.shifted = shifted;
		this.listener = listener;

		isSmallToggle = false;
		if (key.keyCode == 123 && key.layoutWeight < 3) {
			isSmallToggle = true;
		}

		// The inserted "?123" cell exists only when the listener's isEnabled returns true.
		if (isToggleKey)
			hasNumberRow = callback.isEnabled();

		Rect bounds = DisplayInfo.getInstance(getContext()).getScreenRect();

		int anchorWidth = anchor.getMeasuredWidth();
		int anchorHeight = anchor.getMeasuredHeight();

		float keyAreaWidth=anchorWidth;

		// Cell size comes from a fixed grid over the anchor, whatever the key count: 10 by 3 in
		// landscape, 7 by 4 in portrait.
		boolean wide = bounds.width() > bounds.height();
		int keyPerRow = wide ? 10 : 7;
		int keyPerColumn = wide ? 3 : 4;

		if (!wide) {
			// In portrait, a small toggle takes its own width out of the grid area so the popup
			// fits beside it.
			if(isSmallToggle){
				keyAreaWidth-=this.key.getBounds().width();
			}
		}

		int count = countKeys(this.shifted);
		// Ceiling division. In portrait, 9 keys give rows (9+6)/7 = 2 with 7 columns, and 5 keys
		// give 1 row of 5 columns.
		int rowsUsed = (count + keyPerRow - 1) / keyPerRow;
		int columnsUsed;
		if (rowsUsed > 1)
			columnsUsed = keyPerRow;
		else
			columnsUsed = count;

		// Integer division runs before the float conversion; an anchor 1080 wide gives 32.
		float horizontalOffset = anchorWidth * 3 / 100;
		float verticalOffset = anchorHeight * 3 / 100;

		// Example: anchor width 1080 with padding 10 on each side gives (1080-32-32-10-10)/7 ≈
		// 142.3 per key in portrait, and 7 columns give a popup width of 996+20 = 1016.
		float keyWidth = (keyAreaWidth - horizontalOffset
				- horizontalOffset - theme.padding.left - theme.padding.right)
				/ keyPerRow;
		float keyHeight = (anchorHeight - verticalOffset
				- verticalOffset - theme.padding.top - theme.padding.bottom)
				/ keyPerColumn;

		float width = keyWidth * columnsUsed + theme.padding.left
				+ theme.padding.right;
		float height = keyHeight * rowsUsed + theme.padding.top
				+ theme.padding.bottom;

		this.keyWidth = (int) width;
		this.keyHeight = (int) height;
		this.bounds = new Rect(0, 0, this.keyWidth, this.keyHeight);

		RectPool pool = RectPool.getInstance();
		PooledRect pr = pool.obtainEmpty();
		Rect r = pr.rect;
		r.top = (int) theme.padding.top;
		r.left = (int) theme.padding.left;
		rowCount = rowsUsed;
		columnCount = columnsUsed;

		// Init keys
		int rightEx=(int) (this.keyWidth - theme.padding.right);
		int finalKeyCount = count;
		for (int i = 0, row = 0; row < rowsUsed; ++row) {
			if(rightToLeft)
				r.right=rightEx;
			else
				r.left = (int) theme.padding.left;
			r.bottom = (int) (r.top + keyHeight);

			// Stops at the key count, so the last row may be partly filled.
			for (int col = 0; i < finalKeyCount && col < columnsUsed; ++col, ++i) {
				if(rightToLeft)
					r.left=(int) (r.right-keyWidth);
				else
					r.right=(int) (r.left+keyWidth);

				KeyDefinition kd = getKeyAt(i, columnCount, shifted);

				// getKeyAt returns KeyDefinition objects held by the key or by the static toggle,
				// so this layout writes directly into them.
				kd.setBounds(r.left, r.top, r.right, r.bottom);
				kd.setMargins(theme.keyStyle.padding, false, false);

				if(rightToLeft)
					r.right=r.left;
				else
					r.left=r.right;
				// Row and column are kept in layoutWeight and spanCount for findKeyIndex.
				kd.layoutWeight = row;
				kd.spanCount = col;
			}

			r.top = r.bottom;
		}

		RectPool.getInstance().recycle(pr);

		Paint labelPaint = DrawUtils.obtainPaint(Typeface.DEFAULT);
		// Sizes are measured from the first key's content box: the sample heart glyph fills 80% of
		// it, and the symbol label fits 80% of its width and 60% of its height.
		if (this.textSize == 0) {
			Rect contentBounds = getKeyAt(0, columnCount, shifted).getContentBounds();
			this.textSize = DrawUtils.searchTextSize(labelPaint, "♡",
					contentBounds.width() * 0.8f, contentBounds.height() * 0.8f);
			this.smallTextSize = DrawUtils.searchTextSize(labelPaint, getSymbolLabel(),
					contentBounds.width() * 0.8f, contentBounds.height() * 0.6f);
		}
		DrawUtils.recyclePaint(labelPaint);

		// A toggle key starts with nothing pressed, so releasing outside the popup selects nothing
		// for it.
		if (isToggleKey){
			pressedIndex = -1;
		}else{
			this.pressedIndex = 0;
		}
	}

	private int countKeys(boolean shifted) {
		// Long-press keys of the current shift state, plus one when the "?123" cell is inserted.
		int count = key.getLongCount(shifted);
		if (hasNumberRow)
			++count;

		return count;
	}

	/**
	 * With the extra cell and 7 columns, indices 0 to 5 map to long keys 0 to 5, index 6 is the
	 * toggle, and index 7 maps to long key 6.
	 */
	private KeyDefinition getKeyAt(int index, int keysPerRow, boolean shifted) {
		if (!hasNumberRow) {
			return key.getLongKey(index, shifted);
		}
		if (hasNumberRow) {
			if (index == keysPerRow - 1) { // Symbol key at the end of the first row
				if (numberToggleKey == null) {
					try {
						// If building from JSON throws, the field stays null and this cell returns
						// null.
						JSONObject json = new JSONObject("{ \"label\":\"?123\",\"code\":\"KEYCODE_USER_NUMBER_TOGGLE\"}");
						WeakReference<JSONObject> ref=new WeakReference<JSONObject>(json);
						numberToggleKey=new KeyDefinition(ref.get());
					} catch (Exception e) {
						numberToggleKey = null;
					}
				}
				return numberToggleKey;
			} else if (index < keysPerRow - 1) {
				return key.getLongKey(index, shifted);
			} else {
				return key.getLongKey(index - 1, shifted);
			}
		} else {
			return key.getLongKey(index, shifted);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Abort when key or theme is not set
		if (key == null || theme == null)
			return;

		Fill bg = theme.background;
		// Only the background is clipped; the state is restored before the keys are drawn.
		canvas.save();
		canvas.clipRect(bounds);
		if (bg.color != 0) {
			canvas.drawColor(bg.color);
		}

		DrawUtils.drawDrawable(canvas, bg.image, bounds);
		canvas.restore();

		int count = countKeys(shifted);
		Paint paint = DrawUtils.obtainPaint(Typeface.DEFAULT);
		for (int index = 0; index < count; index++) {
			KeyDefinition kd = getKeyAt(index, columnCount, shifted);
			try {
				// Only the key at pressedIndex gets the pressed image and text color.
				drawKey(canvas, paint, kd, pressedIndex == index);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		DrawUtils.recyclePaint(paint);
	}

	private void drawKey(Canvas canvas, Paint paint, KeyDefinition kd, boolean isPressed) {
		paint.setColor(0xF0FF0000);

		Rect bounds = kd.getBounds();

		LabelKeyStyle ks = theme.keyStyle;
		DrawUtils.drawDrawable(canvas, isPressed ? ks.overImage : ks.normalImage, bounds);

		int textColor = isPressed ? ks.overTextColor : ks.textColor;

		// 124: '?123' symbol toggle key, 135: menu key
		if (kd.keyCode == 124 || kd.keyCode == 135) {
			// Codes 124 and 135 use the smaller text size, fitted to the symbol label.
			paint.setTextSize(smallTextSize);
		} else {
			paint.setTextSize(textSize);
		}

		paint.setColor(textColor);
		// Code 124 shows the symbol label from resources. Other keys show shiftLabel or label
		// according to DisplayInfo's global shift state, not the shifted field.
		DrawUtils.drawText(canvas, paint, bounds, (kd.keyCode == 124 ? getSymbolLabel()
                : (DisplayInfo.getInstance(getContext()).isShifted() ? kd.shiftLabel : kd.label)),
				34);
	}

	private String getSymbolLabel() {
		if (cachedSymbolLabel == null) {
			Context context = getContext();
			Resources res = context.getResources();
			int resId = res.getIdentifier("kbd_name_kbd_symbol_symbol",
					"string", context.getPackageName());
			// getIdentifier returns 0 when the name is not found; the fallback label is used then.
			if (resId > 0) {
				cachedSymbolLabel = res.getString(resId);
			} else {
				cachedSymbolLabel = "Symbol";
			}
		}

		return cachedSymbolLabel;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Before setupKeys, falls back to the default measurement.
		if (key == null || theme == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		setMeasuredDimension(resolveSize(keyWidth, widthMeasureSpec),
				resolveSize(keyHeight, heightMeasureSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();

		// Hit testing runs for every action and gives -1 when the point lies outside every key.
		int keyIndex = findKeyIndex(event.getX(), event.getY());
		switch(action){
		case MotionEvent.ACTION_DOWN:
			pressedIndex = keyIndex;
			pressKey(pressedIndex);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving outside every key keeps the last pressed key, so release can still select it.
			if (keyIndex >= 0 && keyIndex != pressedIndex) {
				pressedIndex = keyIndex;
				pressKey(pressedIndex);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			// Release always clears the overlay preview first.
			pressKey(-1);
			// A popup with a single key reports null whatever the touch position.
			if (countKeys(shifted) == 1) {
				callback.onKeySelected(null);
				break;
			}

			if (keyIndex < 0 && !isToggleKey) { // Releasing finger out of popup view
				keyIndex = pressedIndex; // Change to be based on last pressed key
			}

			pressedIndex = -1;
			if (keyIndex > -1) {
				KeyDefinition kd = this.getKeyAt(keyIndex, columnCount, shifted);
				callback.onKeySelected(kd);
			} else {
				callback.onKeySelected(null);
			}
			invalidate();
			break;
		}

		return true;
	}

	/**
	 * Clears any shown preview, then previews the key at index. Popups with fewer than two keys,
	 * or whose count cannot be read, never show a preview.
	 */
	protected void pressKey(int index) {
		if (listener == null) // Abort when listener is not set
		{
			return;
		}

		listener.dismissKey();

		int count=0;
		try {
			count = countKeys(shifted);
		} catch (Exception e) {
		}
		if (count < 2)
			index = -1;

		if (index < 0) {
			listener.dismissKey();
		} else {
			KeyDefinition key = getKeyAt(index, columnCount, shifted);
			if (key == null) {
			  listener.dismissKey();
			} else {
				listener.showKeyAt(key, this);
			}
		}
	}

	/**
	 * Keys on the outer rows and columns get hit areas stretched to the popup edges, so touches on
	 * the padding still select them. In right-to-left, column 0 is the rightmost, so its right
	 * side is stretched. For example, in left-to-right a touch at x=3 inside a left padding of 10
	 * hits column 0 of that row.
	 */
	private int findKeyIndex(float x, float y) {
		RectPool pool = RectPool.getInstance();
		PooledRect pr = pool.obtainEmpty();
		Rect bounds = pr.rect;

		try {
			int count = countKeys(shifted);
			for (int index = 0; index < count; index++) {
				KeyDefinition kd = this.getKeyAt(index, columnCount, shifted);
				bounds.set(kd.getBounds());

				if (kd.layoutWeight == 0)
					bounds.top = 0;
				if (kd.layoutWeight == rowCount - 1)
					bounds.bottom = getHeight();
				if(rightToLeft){
					if (kd.spanCount == 0)
						bounds.right = getWidth();
					if (kd.spanCount == columnCount - 1)
						bounds.left = 0;
				}else{
					if (kd.spanCount == 0)
						bounds.left = 0;
					if (kd.spanCount == columnCount - 1)
						bounds.right = getWidth();
				}

				if (RectUtils.containsPoint(bounds, (int) x, (int) y)) {
					return index;
				}
			}

			return -1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			pool.recycle(pr);
		}
	}
}
