/*
 * Hosts four switchable toolbars and a candidate toolbar in one single-touch view. It splits the
 * area into six part rects: left icon, left divider, center, right divider, right mode icon, and a
 * region covering everything left of the right divider. While candidates show, the candidate
 * toolbar gets the whole area and raw touch coordinates. Otherwise touches are hit-tested by part,
 * and the current toolbar receives coordinates relative to its part, matching the canvas
 * translation used when drawing it. The selected id is saved in settings, and a tick listener
 * refreshes toolbar 1 while it is selected.
 */
package com.ralnelia.gkbd.view.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;

import com.ralnelia.gkbd.dic.CandidateList;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.skin.Skin;
import com.ralnelia.gkbd.skin.Theme;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.InputConnectionHelper;
import com.ralnelia.gkbd.timer.TickTimer;
import com.ralnelia.gkbd.view.KeyboardLayoutMetrics;
import com.ralnelia.gkbd.view.customview.TSSingleTouchView;
import com.ralnelia.input.koreanlite.TSGlobalIME;

public class ToolbarView extends TSSingleTouchView implements TickTimer.TickListener {

	/**
	 * Popup shown after the mode icon cycles toolbars. resetTimer hides it before any switch or
	 * new touch.
	 */
	ToolbarPopupWindow repeatTimer;
	private BaseToolbar[] toolbars;
	private int savedToolbarId;
	private CandidateToolbar dicToolbar;
	private int currentToolbarId;
	private Drawable[] leftIcons;
	private Drawable[] rightIcons;
	/**
	 * Part under the current touch, or -1. drawToolbar uses 0 and 4 to pick the pressed icon
	 * images.
	 */
	private int pressedPart;
	private Drawable divider;
	private Rect[] partRects;
	private Rect toolbarBounds = new Rect();
	private int needWidth;
	private int needHeight;
	private boolean noExtractedText;
	/**
	 * Time of the last refresh of toolbar 1. 0 means the tick listener is not registered.
	 */
	private long lastTick = 0;

	public ToolbarView(Context context) {
		super(context);

		partRects = new Rect[6];
		for (int i = 0; i < 6; i++) {
			partRects[i] = new Rect();
		}

		leftIcons = new Drawable[2];
		rightIcons = new Drawable[2];
		pressedPart = -1;
		currentToolbarId = 0;

		toolbars = new BaseToolbar[4];

		KeyboardLayoutMetrics metrics = TSGlobalIME.getInstance().getLayoutMetrics();
		needWidth = metrics.topSize.x;
		needHeight = metrics.topSize.y;

		toolbars[2] = ArrowKeyToolbar.getInstance(this);
		toolbars[0] = CopyPasteToolbar.obtain(this);
		toolbars[1] = CharDragToolbar.obtain(this);
		toolbars[3] = CharToolbar.getInstance(this);

		dicToolbar = CandidateToolbar.getInstance(this);
		dicToolbar.updateBounds(0, 0, needWidth, needHeight);
		dicToolbar.setVisibility(View.GONE);

		for (int i = 0; i < toolbars.length; i++) {
			if (currentToolbarId != i) {
				toolbars[i].setVisibility(View.GONE);
			}
		}

		// A stored 4 has no slot among the four toolbars, so it falls back to 0. setToolbar then
		// saves the id again.
		savedToolbarId = SettingsStore.getInstance(context).getLastToolbar(0);
		if (savedToolbarId == 4) {
			savedToolbarId = 0;
		}

		setToolbar(savedToolbarId, true);
		setVisibility(View.VISIBLE);
		setPadding(0, 0, 0, 0);

		// Created after setToolbar. resetTimer checks for null, so the hide inside setToolbar is
		// skipped before this point.
		repeatTimer = new ToolbarPopupWindow(this);

	}

	public void onStartInput(EditorInfo attribute) {

		noExtractedText = false;

		// Without extracted text, onTick never refreshes toolbar 1 during this input.
		ExtractedText text = InputConnectionHelper.getInstance().getExtractedText();
		if (text == null) {
			noExtractedText = true;
		}

		applyKeyboard(TSGlobalIME.getInstance().loadCurrentSkin());
		updateIcons();
	}

	public void refresh(boolean clearCandidates) {
		resetTimer();
		showMainToolbar();
		updateIcons();
	}

	public CandidateToolbar getDicToolbar() {
		return dicToolbar;
	}

	private void showMainToolbar() {
		if (dicToolbar == null)
			return;

		// Id 4 has no slot in toolbars, so it is mapped to 3 before indexing.
		if (currentToolbarId == 4) {
			currentToolbarId = 3;
		}

		if (toolbars[currentToolbarId] != null) {
			toolbars[currentToolbarId].setVisibility(View.VISIBLE);
		}

		dicToolbar.setVisibility(View.GONE);
		invalidate();
	}

	private void showDicToolbar() {

		if (dicToolbar == null)
			return;

		if (toolbars[currentToolbarId] != null) {
			toolbars[currentToolbarId].setVisibility(View.GONE);
		}

		dicToolbar.setVisibility(View.VISIBLE);
		invalidate();

	}

	/**
	 * An empty list while candidates are hidden returns without touching the candidate toolbar. An
	 * empty list while they are shown switches back to the main toolbar and still passes the list
	 * on. A non-empty list shows the candidate toolbar on first arrival and afterwards only
	 * redraws it.
	 */
	public void setDicWords(CandidateList list, int highlightIdx) {
		int len = 0;

		if (list != null) {
			len = list.getCount();
		}

		if (dicToolbar != null) {
			boolean wasVisible = dicToolbar.isVisible();

			if (len == 0) {
				if (wasVisible) {
					showMainToolbar();
				} else {
					return;
				}
			}

			dicToolbar.setCandidates(list, highlightIdx);

			if (len > 0) {
				if (!wasVisible) {
					showDicToolbar();
				} else {
					dicToolbar.invalidateView();
				}
			}
		}
	}

	public void refreshIcons() {
		updateIcons();
	}

	/**
	 * When isFqusChain is true, both left icon states use the over image, so the icon always looks
	 * pressed. A missing skin or theme throws into the catch and keeps the previous icons. Either
	 * way, the redraw is posted 300 ms later.
	 */
	private void updateIcons() {
		try {
			TSGlobalIME ime = TSGlobalIME.getInstance();
			Theme t = ime.loadCurrentSkin().getToolbar();
			Drawable italic = t.favoriteButton.getNormalImage();
			Drawable blue = t.favoriteButton.getOverImage();

			if (ime.isFqusChain()) {
				leftIcons[0] = blue;
				leftIcons[1] = blue;
			} else {
				leftIcons[0] = italic;
				leftIcons[1] = blue;
			}
		} catch (Exception e) {
		}

		postInvalidateDelayed(300);

	}

	/**
	 * The skin is loaded before its toolbar theme is read. Without a theme, the mode icons and
	 * divider keep their previous values.
	 */
	public void applyKeyboard(Skin keyboard) {
		if (keyboard != null) {
			keyboard.load();
		}

		Theme t = (keyboard != null) ? keyboard.getToolbar() : null;
		if (t != null) {

			Drawable d1 = t.modeButton.getNormalImage();
			Drawable d2 = t.modeButton.getOverImage();

			rightIcons[0] = d1;
			rightIcons[1] = d2;

			divider = t.divider;
		}

		updateIcons();
	}

	public int getCurToolbarID() {
		return currentToolbarId;
	}

	private BaseToolbar getCurToolbar() {
		return toolbars[currentToolbarId];
	}

	/**
	 * isSwitchAllowed always returns false, so this is always false. Part 5 is therefore never
	 * hit-tested, and the toolbar is always placed in part 2.
	 */
	private boolean canSwitchToolbar() {

		if (dicToolbar != null && dicToolbar.isVisible()) {
			return false;
		}

		return isSwitchAllowed(currentToolbarId);
	}

	/**
	 * Exactly one non-null toolbar is made visible. The tick timer runs only while toolbar 1 is
	 * selected.
	 */
	public void setToolbar(int curToolbarId, boolean save) {

		if (save) {
			savedToolbarId = curToolbarId;
			SettingsStore.getInstance(getContext()).setLastToolbar(savedToolbarId);
		}

		currentToolbarId = curToolbarId;

		for (int i = 0; i < toolbars.length; i++) {

			if (toolbars[i] != null) {

				if (i == currentToolbarId) {
					toolbars[i].setVisibility(View.VISIBLE);

				} else {
					toolbars[i].setVisibility(View.GONE);
				}
			}
		}

		resetTimer();
		requestLayout();
		invalidate();

		setTimerEnabled(currentToolbarId == 1);
	}

	/**
	 * Cycles 0, 1, 2, 3 and wraps 3 back to 0, saving each choice.
	 */
	protected void nextToolbar() {

		int nextId = currentToolbarId + 1;
		nextId %= 4;

		setToolbar(nextId, true);
	}

	/**
	 * Drops the toolbar references and the popup. drawToolbar then returns early because the slots
	 * are null.
	 */
	@Override
	public void disableTouch() {
		showMainToolbar();
		resetTimer();

		repeatTimer = null;
		setTimerEnabled(false);

		for (int i = 0; i < toolbars.length; i++) {

			if (toolbars[i] != null) {
				toolbars[i].reset();
				toolbars[i] = null;
			}
		}

	}

	public int getNeedWidth() {
		return needWidth;
	}

	public int getNeedHeight() {
		return needHeight;
	}

	/**
	 * Refreshes toolbar 1 at most once per 250 ms and skips it while hidden or sending. lastTick
	 * advances whenever the interval has passed, even if nothing was refreshed.
	 */
	@Override
	public void onTick(TickTimer tickHandler, long currentTime) {

		if (lastTick == 0 || noExtractedText)
			return;

		if (currentTime - lastTick >= 250) {

			if (currentToolbarId == 1 && toolbars != null && toolbars[1] != null) {
				CharDragToolbar draggableToolbar = (CharDragToolbar) (toolbars[1]);
				if (draggableToolbar.isVisible() && !draggableToolbar.isSending()) {
					draggableToolbar.refresh();
				}
			}

			lastTick = currentTime;
		}

	}

	/**
	 * lastTick doubles as the registered flag, so repeated enable or disable calls add or remove
	 * the listener only once.
	 */
	protected void setTimerEnabled(boolean enabled) {
		if (enabled) {
			if (lastTick == 0) {
				lastTick = TickTimer.getTime();
				TickTimer.addListener(this);
			}
		} else {
			if (lastTick > 0) {
				lastTick = 0;
				TickTimer.removeListener(this);
			}
		}
	}

	/**
	 * Worked example with w 480 and h 50: sideWidth is 40, so part 0 is 0-40, part 1 is 40-42,
	 * part 4 is 440-480, part 3 is 438-440, part 2 is 42-438 and part 5 is 0-438. Dividers are
	 * inset 10 pixels top and bottom. One-hand mode shrinks the sides to two thirds (26) and the
	 * dividers to 1 pixel.
	 */
	private void layoutParts(int w, int h) {

		toolbarBounds.set(0, 0, w, h);

		int needHeight = toolbarBounds.height();
		int sideRatio = 80;

		int sideWidth = (int) (needHeight * sideRatio / 100f);
		int dividerWidth = 2;

		boolean oneHand = SettingsStore.getInstance(getContext()).isOneHandMode();
		if (oneHand) {
			sideWidth = 2 * sideWidth / 3;

			dividerWidth = 1;
		}

		for (int i = 0; i < 6; i++) {
			partRects[i].set(toolbarBounds);
		}

		partRects[0].right = sideWidth;
		partRects[1].left = partRects[0].right;
		partRects[1].right = partRects[1].left + dividerWidth;

		partRects[4].left = partRects[4].right - sideWidth;
		partRects[3].right = partRects[4].left;
		partRects[3].left = partRects[3].right - dividerWidth;

		partRects[2].left = partRects[1].right;
		partRects[2].right = partRects[3].left;

		partRects[1].top = (int) (needHeight * 0.2f);
		partRects[1].bottom -= partRects[1].top;

		partRects[3].top = partRects[1].top;
		partRects[3].bottom = partRects[1].bottom;

		partRects[5].right = partRects[3].left;

	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (dicToolbar != null && dicToolbar.isVisible()) {

			layoutParts(getWidth(), getHeight());
			dicToolbar.setBounds(toolbarBounds);
			dicToolbar.dispatchDraw(canvas);
		} else {
			drawToolbar(canvas, 0, 0, getWidth(), getHeight(), currentToolbarId);
		}
	}

	/**
	 * Bounds are reassigned on every draw from the fresh part layout. This is what makes the part
	 * offsets in onTouchDown land in the toolbar's own coordinates. Dividers are skipped while
	 * toolbar 1 is current.
	 */
	public void drawToolbar(Canvas canvas, int left, int top, int right, int bottom, int toolbarId) {

		BaseToolbar currentToolbar = toolbars[toolbarId];

		if (currentToolbar == null)
			return;

		layoutParts(right - left, bottom - top);

		Rect r;

		canvas.save();
		canvas.translate(left, top);
		canvas.clipRect(0, 0, right, bottom);

		boolean isEdit = isSwitchAllowed(toolbarId);

		if (isEdit) {
			currentToolbar.setBounds(partRects[5]);
		} else {
			currentToolbar.setBounds(partRects[2]);
		}

		Drawable d1 = (pressedPart == 0) ? leftIcons[1] : leftIcons[0];
		Drawable d2 = (pressedPart == 4) ? rightIcons[1] : rightIcons[0];

		if (!isEdit && d1 != null) {
			DrawUtils.drawDrawable(canvas, d1, partRects[0]);
		}

		if (d2 != null) {
			DrawUtils.drawDrawable(canvas, d2, partRects[4]);
		}

		if (currentToolbarId != 1 && divider != null) {

			if (!isEdit) {
				DrawUtils.drawDrawable(canvas, divider, partRects[1]);
			}

			DrawUtils.drawDrawable(canvas, divider, partRects[3]);
		}

		// Translates so the toolbar draws with its bounds origin at 0,0, and clips it to the size
		// of its bounds.
		r = currentToolbar.getBounds();
		canvas.translate(r.left, r.top);
		canvas.clipRect(0, 0, r.width(), r.height());
		currentToolbar.dispatchDraw(canvas);
		canvas.restore();
	}

	/**
	 * Part 5 overlaps parts 0 to 3. It is checked first when switching is allowed and skipped
	 * otherwise, and part 2 is skipped in the first case so the two never compete.
	 */
	private int partAt(int x, int y) {

		boolean isSwitchAllowed = canSwitchToolbar();

		if (isSwitchAllowed && partRects[5].contains(x, y)) {
			return 5;
		}

		for (int i = 0; i < 6; i++) {

			if (isSwitchAllowed && i == 2)
				continue;
			if (!isSwitchAllowed && i == 5)
				continue;

			if (partRects[i].contains(x, y)) {
				return i;
			}

		}
		return -1;
	}

	@Override
	protected boolean onTouchDown(float x, float y) {
		resetTimer();

		pressedPart = -1;

		if (dicToolbar != null && dicToolbar.isVisible()) {
			return dicToolbar.onPress(x, y);
		} else {
			pressedPart = partAt((int) x, (int) y);

			// Offsets by the part origin, the same point drawToolbar translates to, so the toolbar
			// sees local coordinates.
			if (pressedPart == 2 || pressedPart == 5) {

				Rect r = partRects[pressedPart];
				float ox = x - r.left;
				float oy = y - r.top;

				return getCurToolbar().onPress(ox, oy);

			} else if (pressedPart == 0) {

				// Only marks the left icon as pressed; its action waits for release in onTouchUp.
				invalidate();
				return true;

			} else if (pressedPart == 4) {

				TSGlobalIME ime = TSGlobalIME.getInstance();
				if (ime == null) {
					return false;
				}

				// The switch happens on press. pressedPart is then cleared so the icon is not
				// drawn pressed, and false is returned.
				nextToolbar();

				pressedPart = -1;
				repeatTimer.show(currentToolbarId);

				return false;
			}
			return false;
		}
	}

	@Override
	protected void onTouchMove(float x, float y) {

		if (dicToolbar != null && dicToolbar.isVisible()) {
			dicToolbar.onMove(x, y);
		} else {

			if (pressedPart == 2 || pressedPart == 5) {
				Rect r = partRects[pressedPart];
				float ox = x - r.left;
				float oy = y - r.top;

				getCurToolbar().onMove(ox, oy);
			}
		}
	}

	@Override
	protected void onTouchUp(float x, float y) {
		if (dicToolbar != null && dicToolbar.isVisible()) {
			dicToolbar.onRelease(x, y);
		} else {

			// pressedPart is cleared before dispatch so the redraw below shows no pressed icon.
			int part = pressedPart;
			pressedPart = -1;

			if (part == 2 || part == 5) {
				Rect r = partRects[part];
				float ox = x - r.left;
				float oy = y - r.top;
				getCurToolbar().onRelease(ox, oy);
			} else if (part == 0 || part == 4) {

				// The left icon acts only if the finger is released while still on it; sliding off
				// cancels.
				if (part == partAt((int) x, (int) y)) {

					if (part == 0) {
						TSGlobalIME.getInstance().toggleFqusChain(KeyEvent.KEYCODE_UNKNOWN);
					}
				}
			}
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
		// Metrics are re-read on each measure, and the candidate toolbar is resized to match
		// before the size is resolved against the specs.
		KeyboardLayoutMetrics metrics = TSGlobalIME.getInstance().getLayoutMetrics();

		needWidth = metrics.topSize.x;
		needHeight = metrics.topSize.y;

		if (dicToolbar != null) {
			dicToolbar.updateBounds(0, 0, needWidth, needHeight);
		}

		setMeasuredDimension(resolveSize(needWidth, wMeasureSpec), resolveSize(needHeight, hMeasureSpec));
	}

	public void selectToolbar(int index) {

		if (index < 0 || index >= 4) {
			return;
		}

		setToolbar(index, true);
	}

	protected void resetTimer() {
		if (repeatTimer != null) {
			repeatTimer.hide();
		}
	}

	/**
	 * temp needs at least two elements. x becomes the view's window x plus the right edge of the
	 * mode icon part, and y the view's window y.
	 */
	public void getOffsetOnScreen(int[] temp) {
		int[] offset = DrawUtils.getLocationInWindow(this);
		temp[0] = offset[0] + partRects[4].right;
		temp[1] = offset[1];
	}

	private static boolean isSwitchAllowed(int id) {
		return false;
	}
}
