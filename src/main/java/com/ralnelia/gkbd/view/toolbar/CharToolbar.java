/*
 * Draws a row of ten character cells from the numpad key string in settings and commits the
 * touched character to the input view on release. A press highlights the cell, shows a
 * DragCharPopup over its center and schedules a delayed message. If that message fires before
 * release, the press is cancelled and the toolbar key editing activity starts instead. Cell layout
 * and text size are cached and recomputed only when the size or key string changes. One shared
 * instance is rebound to each new host view.
 */
package com.ralnelia.gkbd.view.toolbar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.skin.LabelKeyStyle;
import com.ralnelia.gkbd.skin.PopupStyle;
import com.ralnelia.gkbd.skin.Skin;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.RecycledStringBuilder;
import com.ralnelia.gkbd.util.RectUtils;
import com.ralnelia.gkbd.view.keyboard.KeyboardView2;
import com.ralnelia.gkbd.view.popup.DragCharPopup;
import com.ralnelia.input.koreanlite.TSEditToolbarKeyActivity;
import com.ralnelia.input.koreanlite.TSGlobalIME;

public class CharToolbar extends BaseToolbar {

	private CharToolbar(View view) {
		super(view);
	}

	private static CharToolbar instance;
	/**
	 * Fires after KeyboardView2.pressDelay for a held cell. Removing every remaining message with
	 * what 0 afterwards means only the earliest pending message reaches finishPress.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			finishPress(msg.arg1);
			super.handleMessage(msg);
			removeMessages(0);
		}
	};

	/**
	 * Reuses the single instance and only rebinds it to the latest view, so the popup anchor
	 * follows that view.
	 */
	public static CharToolbar getInstance(View view) {
		if (instance == null) {
			instance = new CharToolbar(view);
		} else {
			instance.setView(view);
		}
		return instance;
	}

	private int pressedIndex = -1;
	private DragCharPopup popup;
	private Rect[] keyRects;
	private int lastWidth, lastHeight;

	private static float[] ratios;
	private static int[] widths;

	/**
	 * The popup is created once with the first view's context and later only re-anchored.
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

	/**
	 * An exception from a null skin or a missing toolbar theme is swallowed and the popup keeps
	 * its previous style. The view is still invalidated.
	 */
	@Override
	public void onKeyboardChanged(Skin keyboard) {
		PopupStyle popupStyle = null;
		try {
			popupStyle = keyboard.getToolbar().dragToolbar;
		} catch (Exception e) {
		}
		if (popupStyle != null && popup != null) {
			popup.setTheme(popupStyle);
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

	/**
	 * Layout runs before the null-skin check so that the cell rects and textSize stay current.
	 * Cells past the end of the key string keep a space from the caught charAt failure and are not
	 * drawn: with keys "123", cells 3 to 9 stay blank.
	 */
	@Override
	protected void onDraw2(Canvas canvas) {
		Skin skin = TSGlobalIME.getInstance().loadCurrentSkin();

		Paint paint = DrawUtils.obtainPaint(null);
		layoutKeys(paint);

		if (skin == null) {
			DrawUtils.recyclePaint(paint);
			return;
		}

		int len = keyRects.length;
		RecycledStringBuilder strBuilder = RecycledStringBuilder.obtain();

		for (int i = 0; i < len; i++) {
			strBuilder.clear();

			char c = ' ';
			try {
				c = keys.charAt(i);
			} catch (Exception e) {

			}

			strBuilder.append(c);

			if (c != ' ') {
				drawKey(canvas, paint, strBuilder, skin, keyRects[i], i == pressedIndex);
			}
		}

		if (strBuilder != null) {
			strBuilder.recycle();
		}

	}

	Rect textRect;

	/**
	 * Copies the cell into the shared textRect and narrows it by one pixel on each side. drawKey
	 * and the text size search both read textRect afterwards.
	 */
	private void insetTextRect(Rect r) {
		if (textRect == null) {
			textRect = new Rect(r);
		} else {
			textRect.set(r);
		}
		textRect.left += 1;
		textRect.right -= 1;
	}

	/**
	 * Every cell uses the skin's key style at index 1, and nothing is drawn without it. The
	 * pressed cell draws its over image fully opaque; the others take the input view's current
	 * alpha.
	 */
	private void drawKey(Canvas canvas, Paint paint, CharSequence label, Skin skin, Rect rect, boolean pressed) {

		insetTextRect(rect);

		paint.setColor(0xf0ff0000);

		LabelKeyStyle key = null;
		try {
			key = skin.getKeyByIndex(1);
		} catch (Exception e) {
		}
		if (key == null) {
			return;
		}

		Drawable image = null;

		if (pressed) {
			image = key.overImage;
		} else {
			image = key.normalImage;
		}

		if (image != null) {
			int alpha = 255;
			if (!pressed) {
				KeyboardView2 kv = KeyboardView2.getInputView();
				if (kv != null) {
					alpha = kv.getCurrentAlpha();
				}
			}
			image.setAlpha(alpha);
			DrawUtils.drawDrawable(canvas, image, textRect);
		}

		int textcolor = key.textColor;
		if (pressed) {
			textcolor = key.overTextColor;
		}

		paint.setTextSize(textSize);
		paint.setColor(textcolor);
		DrawUtils.drawText(canvas, paint, textRect, label, 34);
	}

	private String keys;
	private float textSize;

	/**
	 * Returns false when the point hits no cell, such as the band above the cells, and then no
	 * feedback plays. The popup is still updated and any pending hint is cancelled.
	 */
	@Override
	protected boolean onPress(float x, float y) {
		pressedIndex = keyIndexAt(x, y);
		scheduleHint(pressedIndex);

		updatePopup();

		if (pressedIndex < 0)
			return false;
		invalidateView();

		KeyboardView2 kv = KeyboardView2.getInputView();
		if (kv != null) {
			kv.playDefaultFeedback();
		}

		return true;
	}

	/**
	 * Only a change of cell reschedules the hint, so holding still on one cell lets the first
	 * delayed message run.
	 */
	@Override
	protected void onMove(float x, float y) {
		int idx = keyIndexAt(x, y);
		if (idx != pressedIndex) {
			pressedIndex = idx;
			updatePopup();
			invalidateView();
			scheduleHint(pressedIndex);
		}
	}

	/**
	 * Commits the pressed character, then clears the candidates. scheduleHint runs after
	 * pressedIndex becomes -1, which cancels any pending long-press message.
	 */
	@Override
	protected void onRelease(float x, float y) {
		popup.setVisibleAt(0, 0, false);

		if (pressedIndex > -1) {
			inputKey(pressedIndex);
			pressedIndex = -1;
			updatePopup();
			invalidateView();
		}

		scheduleHint(pressedIndex);
	}

	private void scheduleHint(int idx) {
		if (idx < 0) {
			handler.removeMessages(0);
			return;
		}

		Message msg = handler.obtainMessage(0);
		msg.arg1 = idx;
		handler.sendMessageDelayed(msg, KeyboardView2.pressDelay);
	}

	/**
	 * Clears the press so the later release commits nothing, then opens the editing activity.
	 */
	private void finishPress(int idx) {
		if (idx < 0)
			return;

		pressedIndex = -1;
		updatePopup();
		invalidateView();

		TSEditToolbarKeyActivity.start(TSGlobalIME.getInstance());
	}

	private void inputKey(int idx) {

		if (idx < 0)
			return;

		char c = keys.charAt(pressedIndex);
		KeyboardView2 kv = KeyboardView2.getInputView();
		if (kv != null) {
			kv.commitChar(c);
		}

		TSGlobalIME ime = TSGlobalIME.getInstance();
		if (ime != null) {
			ime.setCandidates(null, -1);
		}
	}

	/**
	 * Places the popup at the cell's center, shifted by bounds.left into host view coordinates. A
	 * cell spanning 2 to 42 gives center 22, and with bounds.left 50 the popup x is 72.
	 */
	private void updatePopup() {
		TSGlobalIME ime = TSGlobalIME.getInstance();
		Skin keyboard = ime.loadCurrentSkin();

		if (pressedIndex > -1) {
			char c = keys.charAt(pressedIndex);

			Rect r = keyRects[pressedIndex];

			float keyCenterX = (r.left + r.right) / 2;

			popup.showChar(c);
			popup.setVisibleAt((int) keyCenterX + bounds.left, (int) (0 + popup.getLabelHeight()), true);
		} else {
			popup.setVisibleAt(0, 0, false);
		}
	}

	/**
	 * Rect.contains excludes the right and bottom edges, so a point on the border between two
	 * cells hits only the right one. Returns -1 before the first layout.
	 */
	private int keyIndexAt(float x, float y) {
		int currentX = (int) x;
		int currentY = (int) y;

		if (keyRects == null)
			return -1;

		int keyCount = keyRects.length;
		for (int i = 0; i < keyCount; i++) {

			Rect r = keyRects[i];
			if (r.contains(currentX, currentY)) {
				return i;
			}
		}
		return -1;

	}

	/**
	 * Hiding mid-press drops the pressed cell and closes its popup.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility != View.VISIBLE) {
			if (pressedIndex >= 0) {
				pressedIndex = -1;
				updatePopup();
			}
		}
	}

	/**
	 * Lays out the ten key cells when the size changes and picks a text size
	 * that fits the widest character of the key string.
	 */
	private void layoutKeys(Paint paint) {

		int width = getWidth2();
		int height = getHeight2();
		SettingsStore pref = SettingsStore.getInstance(getContext());

		// Cells start 10% of the height down and end the same distance above the bottom, with 2
		// pixels of margin at each side. For example, width 404 and height 50 share out 400 pixels
		// and give cells from y 5 to 45.
		if (lastWidth != width || lastHeight != height) {
			int keyHeight = (int) (height * 0.1f);

			if (keyRects == null) {
				keyRects = new Rect[10];
				for (int i = 0; i < 10; i++) {
					keyRects[i] = new Rect();
				}
			}

			if (ratios == null) {
				ratios = new float[10];
				widths = new int[10];
			}

			int availableStdSpace = width - 2 - 2;

			// widths[i] is read back below as the width of cell i.
			RectUtils.distributeByWeight(availableStdSpace, ratios, widths);

			// keys
			int curKeyX = 2;
			int curKeyY = keyHeight;
			int h = height - curKeyY;

			Rect r;
			for (int i = 0; i < 10; i++) {

				r = keyRects[i];
				r.set(curKeyX, curKeyY, curKeyX + widths[i], h);

				curKeyX += widths[i];
			}

			// Leaves textRect as the first cell minus one pixel per side, the box the text size
			// search fits into.
			insetTextRect(keyRects[0]);

			lastWidth = width;
			lastHeight = height;
		}

		String charKeys = pref.getNumpadKeyString();

		// The text size is searched only when the key string changes. It fits the widest glyph
		// among the first ten characters into textRect's width and 70% of its height. keys needs
		// at least one character for charAt(0).
		if (keys == null || !keys.equals(charKeys)) {
			keys = charKeys;

			float[] widthtemp = new float[11];
			paint.getTextWidths(keys, widthtemp);

			float maxWidth = 0;
			char maxChar = keys.charAt(0);

			for (int i = 0; i < 10; i++) {
				if (widthtemp[i] > maxWidth) {
					maxChar = keys.charAt(i);
					maxWidth = widthtemp[i];
				}
			}

			textSize = DrawUtils.searchTextSize(paint, String.valueOf(maxChar), textRect.width(), textRect.height() * 0.7f);
		}
	}

}
