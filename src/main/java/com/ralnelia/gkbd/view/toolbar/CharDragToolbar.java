/*
 * Draws one row of fixed-width cells holding the characters around the cursor and lets the user
 * press a character and drag it to a new boundary, drop it on a popup, or tap to place the cursor.
 * refresh pulls a ComposeState from InputConnectionHelper and copies it into the shared state when
 * it differs. rebuildLayout then turns that state into the CharSegments window that onDraw2
 * paints. measure sizes the cells on each size change and then rebuilds and refreshes. A touch
 * runs through onPress, onMove and onRelease, and onRelease sends one editComposition call while
 * sending is set so that refresh stays idle.
 */
package com.ralnelia.gkbd.view.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.view.View;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.skin.PopupStyle;
import com.ralnelia.gkbd.skin.Skin;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.InputConnectionHelper;
import com.ralnelia.gkbd.util.RectUtils;
import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.view.popup.AnchoredPopup;
import com.ralnelia.gkbd.view.popup.DragCharPopup;
import com.ralnelia.input.koreanlite.TSGlobalIME;

public class CharDragToolbar extends BaseToolbar {
	private ComposeState state;
	private CharSegments segments;
	private DragCharPopup previewPopup;
	private Drawable cursorIcon;
	private Drawable spaceIcon;
	private Drawable enterIcon;
	/**
	 * Points at segments after a successful build and is null after a failed one; onDraw2 then
	 * paints only the background.
	 */
	private CharSegments layout;
	private AnchoredPopup popup;
	/**
	 * Indexed by drawChar: 0 normal text, 1 pressed, 2 the dragged copy at its target, 3 the
	 * pressed original while it is being moved; onKeyboardChanged overwrites them from the skin
	 * style.
	 */
	private int[] colors;
	private float textSize;
	private int lastWidth;
	private int lastHeight;
	private Rect fullBounds;
	private Rect innerBounds;
	private Rect[] charRects;
	private int charWidth;
	/**
	 * Cell index of the pressed character, or -1 when nothing is pressed.
	 */
	private int pressedIndex;
	/**
	 * Boundary index from charIndexAt while dragging, or -1 when there is no press or the finger
	 * is over the popup.
	 */
	private int dragIndex;
	private Rect cursorRect;
	private Rect selectionRect;
	private Rect leftRect;
	private Rect rightRect;
	private int columns;
	/**
	 * True only while onRelease sends an edit, so refresh calls made during that edit return
	 * early.
	 */
	private boolean sending;
	
	/**
	 * Keeps one shared instance; later calls only rebind it to the given view.
	 */
	public static CharDragToolbar obtain(View v) {
		if (instance == null)
			instance = new CharDragToolbar(v);
		else
			instance.setView(v);
		return instance;
	}
	
	private CharDragToolbar(View v) {
		super(v);
		Context c = getContext();
		pressedIndex = -1;
		dragIndex = -1;
		segments = new CharSegments();
		colors = new int[4];
		colors[0] = 0xFF000000;
		colors[1] = 0xA0000000;
		colors[2] = 0xA00000FF;
		colors[3] = 0xFF808080;
		ResourceResolver rr = ResourceResolver.getInstance(c);
		enterIcon = rr.getDrawableByName("drag_char_icon_enter", null);
		spaceIcon = rr.getDrawableByName("drag_char_icon_space", null);
		cursorIcon = rr.getDrawableByName("drag_char_icon_cursor", null);
		fullBounds = new Rect();
		innerBounds = new Rect();
		rightRect = new Rect();
		leftRect = new Rect();
		cursorRect = new Rect();
		selectionRect = new Rect();
		state = new ComposeState();
	}
	
	@Override
	public void setView(View v) {
		super.setView(v);
		Context c = v.getContext();
		if (popup == null)
			popup = new AnchoredPopup(c, v);
		else
			popup.setAnchor(v);
		if (previewPopup == null)
			previewPopup = new DragCharPopup(c, v);
		else
			previewPopup.setAnchor(v);
	}

	@Override
	public void onKeyboardChanged(Skin skin) {
		PopupStyle style = null;
		// Any failure while reading the style counts as no style, and the colors keep their
		// previous values.
		try {
			style = skin.getToolbar().dragToolbar;			
		} catch (Exception e) {			
		}
		if (style == null)
			return;
		if (previewPopup != null)
			previewPopup.setTheme(style);
		colors[0] = style.textColor;
		colors[1] = style.overTextColor;
		colors[2] = style.newposTextColor;
		colors[3] = style.disabledTextColor;
		invalidateView();
	}
	
	@Override
	public void reset() {
		super.reset();
		if (popup != null && popup.isShowing())
			popup.setPopupShowing(false);
		if (previewPopup != null && previewPopup.isShowing())
			previewPopup.setVisibleAt(0, 0, false);
	}

	public boolean isSending() {
		return sending;
	}
	
	/**
	 * Skips work while an edit is being sent, when the toolbar is hidden or when the screen is
	 * off, and rebuilds and redraws only when the fetched state differs from the held one.
	 */
	public void refresh() {
		if (isSending())
			return;
		if (!isVisible())
			return;
		try {
			PowerManager pm = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
			if (pm != null && !pm.isScreenOn())
				return;
		} catch (Exception e) {			
		}
		InputConnectionHelper ich = InputConnectionHelper.getInstance();
		// columns is 0 until the first measure.
		ComposeState ns = (ich != null) ? ich.updateCandidates(columns) : null;
		boolean layout = false;
		// sameAs returns false for a null ns, so a missing state still resets the held state and
		// forces a relayout.
		if (state == null || !state.sameAs(ns)) {
			layout = true;
			if (ns == null)
				state.reset();
			else
				state.copyFrom(ns);
		}
		if (layout) {
			rebuildLayout();
			postInvalidateView();
		}
	}
	
	protected void rebuildLayout() {
		layout = null;
		try {
			segments.build(state, columns, charWidth);
			layout = segments;
		}
		catch (Exception ex) {			
			ex.printStackTrace();
			layout = null;
		}
	}

	private boolean isDragAllowed(float width) {
		if (DisplayInfo.getInstance(getContext()).isLandscape())
			return false;
		return SettingsStore.getInstance(getContext()).isOneHandMode();
	}
	
	/**
	 * Runs on every draw but recomputes only when the size changed. Example: inner width 310 and a
	 * measured "W" of 20 give charWidth 24, columns 12, then charWidth 25 and 10 spare pixels, so
	 * the first ten cells are 26 wide.
	 */
	protected synchronized void measure(Paint p, Skin skin) {
		int w = getWidth2();
		int h = getHeight2();
		if (lastWidth == w && lastHeight == h)
			return;
		fullBounds.set(0, 0, w, h);
		innerBounds.set(0, 0, w, h);
		try {
			PopupStyle style = skin.getToolbar().dragToolbar;
			Rect r = innerBounds;
			r.left += style.padding.left;
			r.right -= style.padding.right;
			r.top += style.padding.top;
			r.bottom -= style.padding.bottom;		
		} catch (Exception ex) {
		}
		float height = innerBounds.height();
		// In portrait one-hand mode the first text fit uses 60% of the inner height.
		if (isDragAllowed(w))
			height = height * 0.6f;
		textSize = DrawUtils.fitTextHeight(p, innerBounds.width(), height);
		p.setTextSize(textSize);
		charWidth = (int)(p.measureText("W") * 1.2f);
		columns = innerBounds.width() / charWidth;
		charWidth = innerBounds.width() / columns;
		// Refits the text so one glyph fits 70% of a cell's width, using the full inner height.
		textSize = DrawUtils.fitTextHeight(p, charWidth * 0.7f, innerBounds.height());
		p.setTextSize(textSize);		
		if (charRects == null || charRects.length != columns)
			charRects = new Rect[columns];
		int extraWidth = innerBounds.width() - (charWidth * columns);			
		for (int i = 0; i < charRects.length; i++) {
			// Each cell takes the inner top and bottom, and its left edge is chained to the
			// previous cell's right edge.
			charRects[i] = RectUtils.copyRect(innerBounds, charRects[i]);
			if (i > 0)
				charRects[i].left = charRects[i-1].right;
			charRects[i].right = charRects[i].left + charWidth;
			if (extraWidth > 0) {
				charRects[i].right++;
				extraWidth--;
			}
		}
		lastWidth = w;
		lastHeight = h;
		rebuildLayout();
		refresh();
	}
	
	/**
	 * Builds a one-cell-wide rect that starts at the middle of cell index-1, so it is centred on
	 * the boundary before cell index. Example: cells 25 wide starting at 0 and index 2 give 37 to
	 * 62. Index 0 has no earlier cell, so the catch block centres the rect on the inner left edge.
	 */
	protected void computeCharRect(int index, Rect r) {
		try {
			if (index < 0) {
				leftRect.set(charRects[index]);
				leftRect.left -= charWidth;
				leftRect.right -= charWidth;
			}
			else
				leftRect.set(charRects[index-1]);
			if (index >= layout.length()) {
				rightRect.set(charRects[layout.length() - 1]);
				rightRect.left += charWidth;
				rightRect.right += charWidth;				
			}
			else
				rightRect.set(charRects[index]);
			r.set(leftRect);
			r.right = rightRect.right;
			r.left += charWidth / 2;
			r.right = r.left + charWidth;					
		}
		catch (Exception ex) {
			r.set(innerBounds);
			r.left -= (charWidth / 2);
			r.right = r.left + charWidth;				
		}
	}
	
	@Override
	protected void onDraw2(Canvas canvas) {
		Skin skin = TSGlobalIME.getInstance().loadCurrentSkin();
		if (skin == null)
			return;
		Paint p = DrawUtils.obtainPaint((Typeface) null);
		measure(p, skin);
		try {
			PopupStyle style = skin.getToolbar().dragToolbar;
			if (style == null) {
				DrawUtils.recyclePaint(p);
				return;
			}
			canvas.drawColor(style.background.color);
			DrawUtils.drawDrawableAt(canvas, style.background.image, 0, 0, getWidth2(), getHeight2());
			if (layout == null || layout.length() == 0) {
				DrawUtils.recyclePaint(p);
				return;
			}
			p.setTextSize(textSize);
			p.setFakeBoldText(true);
			p.setColor(style.textColor);
			boolean hasDrag = false;
			int count = layout.length();
			for (int i = 0; i < count; i++) {
				boolean pressed = (i == pressedIndex);
				int colorIndex = pressed ? 1 : 0;
				// A press counts as a move only when dragIndex is a valid boundary other than the
				// pressed cell's own left edge (equal to pressedIndex) or right edge
				// (pressedIndex+1). Example: pressed 3 with drag 3 or 4 shows no move, while drag
				// 6 shows one.
				if (pressed && pressedIndex != dragIndex && dragIndex - 1 != pressedIndex && dragIndex >= 0) {
					hasDrag = true;
					colorIndex = 3;
				}
				drawChar(canvas, p, layout.charAt(i), charRects[i], colorIndex);
			}
			if (hasDrag) {
				computeCharRect(dragIndex, selectionRect);
				char chr = layout.charAt(pressedIndex);
				drawChar(canvas, p, chr, selectionRect, 2);
			}
			else if (state.cursor.y == state.cursor.x) {
				computeCharRect(layout.selectionStart, cursorRect);
				int cursorWidth = (int)(p.measureText(" ") + 0.99f);
				cursorRect.left = (cursorRect.left + cursorRect.right - cursorWidth) / 2;
				cursorRect.right = cursorRect.left + cursorWidth;
				DrawUtils.drawDrawable(canvas, cursorIcon, cursorRect);					
			}
		}
		catch (Exception ex) {			
		}
		DrawUtils.recyclePaint(p);	
	}	
	
	protected void drawChar(Canvas canvas, Paint p, char chr, Rect r, int colorIndex) {
		try {
			int color = colors[colorIndex];
			// Characters above space are drawn as text. Space, newline and other control
			// characters are drawn as an icon one "W" wide, centred in the cell, and only newline
			// uses the enter icon.
			if (chr > ' ') {
				String letter = String.valueOf(chr);
				p.setColor(color);
				DrawUtils.drawText(canvas, p, r, letter, 34);
			}
			else {
				int width = (int)(p.measureText("W") + 0.99f);
				int left = r.left;
				int top = r.top;
				int right = r.right;
				int bottom = r.bottom;
				left = (r.left + r.right - width) / 2;
				right = left + width;
				Drawable drawable = (chr == '\n') ? enterIcon : spaceIcon;
				DrawUtils.drawDrawableAt(canvas, drawable, left, top, right, bottom);
			}
		}
		catch (Exception ex) {			
		}
	}

	/**
	 * Maps x to a boundary across all columns, not just the filled ones: left of the inner area
	 * gives 0, right of every cell gives the column count, and missing rects give -1.
	 */
	protected int charIndexAt(int x, int y) {
		try {
			if (x < innerBounds.left)
				return 0;
			for (int i = 0; i < charRects.length; i++) {
				if (x >= charRects[i].left && x < charRects[i].right)
					return i;
			}		
			return charRects.length;
		}
		catch (Exception ex) {
			return -1;
		}
			
	}
	
	/**
	 * Only cells that hold a character can be hit, and both x and y must fall inside the cell.
	 */
	protected int hitChar(int x, int y) {
		if (layout == null || layout.length() == 0)
			return -1;
		int count = layout.length();
		for (int i = 0; i < count; i++) {			
			if (RectUtils.containsPoint(charRects[i], x, y))
				return i;
		}
		return -1;
	}

	@Override
	protected boolean onPress(float x, float y) {
		// Sent on every press, whether or not a character is hit.
		TSGlobalIME.getInstance().editComposition(3, 0, 0, (char)0);
		int ix = (int)x;
		int iy = (int)y;
		pressedIndex = hitChar(ix, iy);
		dragIndex = pressedIndex;
		if (pressedIndex >= 0) {
			popup.setPopupShowing(true);
			previewPopup.showChar(layout.charAt(pressedIndex));
			// Popup positions are in anchor coordinates, so x is shifted by bounds.left while y is
			// used as is.
			previewPopup.setVisibleAt(ix + bounds.left, iy, true);
		}
		invalidateView();
		return (pressedIndex >= 0);
	}

	@Override
	protected void onMove(float x, float y) {
		if (previewPopup.isShowing())
			previewPopup.setVisibleAt((int)x + bounds.left, (int)y, true);
		if (pressedIndex >= 0) {
			if (popup != null) {
				int ix = (int)x;
				int iy = (int)y;				
				// Over the popup dragIndex becomes -1, which makes onRelease take the popup branch
				// instead of a move.
				if (popup.containsPoint(ix + bounds.left, iy)) {
					popup.setContentVisible(true);
					dragIndex = -1;
				}
				else {
					popup.setContentVisible(false);
					dragIndex = charIndexAt(ix, iy);
				}
			}
			invalidateView();
		}
	}
	
	/**
	 * Converts a touch to an absolute text position. Left of the first cell's middle gives
	 * layout.start and right of the last filled cell's middle gives start+count. Otherwise it uses
	 * the cell under the point, plus one past its middle. Example: start 10 and the right half of
	 * cell 2 give 13.
	 */
	private int indexForDrag(float x, float y) {
		try {
			if (layout == null || layout.length() <= 0)
				return -1;
			int count =  layout.length();
			if (x < ((charRects[0].left + charRects[0].right) / 2.0f)) 
				return layout.start;
			if (x > ((charRects[count-1].left + charRects[count-1].right) / 2.0f))
				return layout.start + count;
			for (int i = 0; i < charRects.length; i++) {
				if (RectUtils.containsPoint(charRects[i], (int)x, (int)y)) {
					int index = layout.start + i;
					float cx = (charRects[i].left + charRects[i].right) / 2.0f;
					if (x > cx)
						index++;
					return index;
				}
			}
			return -1;
		}
		catch (Exception ex) {
			return -1;
		}
	}
	
	@Override
	protected void onRelease(float x, float y) {
		previewPopup.setVisibleAt(0, 0, false);
		if (pressedIndex >= 0) {
			// refresh is called explicitly after the edit because refresh calls made while sending
			// is set return early.
			sending = true;
			try {
				// Cell and boundary indices become absolute text positions by adding layout.start.
				int startIndex = pressedIndex + layout.start;
				int endIndex = dragIndex + layout.start;
				char chr = layout.charAt(pressedIndex);
				TSGlobalIME ime = TSGlobalIME.getInstance();
				// Three cases: popup content shown sends code 0 for the pressed character, a real
				// move sends code 1 with source and target positions, and anything else places the
				// cursor with code 2.
				if (popup.isContentShowing())
					ime.editComposition(0, startIndex, startIndex, chr);
				else if (dragIndex >= 0 && dragIndex != pressedIndex && dragIndex - 1 != pressedIndex)
					ime.editComposition(1, startIndex, endIndex, chr);
				else {
					int selectIndex = indexForDrag(x, y);
					if (selectIndex >= 0)
						ime.editComposition(2, selectIndex, 0, (char)0);
				}
			} catch (Exception e) {			
			}
			sending = false;
			refresh();
		}
		else {
			// A press that missed every character acts as a tap that places the cursor.
			int selectIndex = indexForDrag(x, y);
			if (selectIndex >= 0) {
				sending = true;
				TSGlobalIME.getInstance().editComposition(2, selectIndex, 0, (char)0);
				sending = false;
				refresh();
			}			
		}
		// Clears the press and drag so the next onDraw2 shows no highlight or moved copy.
		popup.setPopupShowing(false);
		pressedIndex = -1;
		dragIndex = -1;
		invalidateView();
	}
	
	private static CharDragToolbar instance;
}
