/*
 * Draws the rows of a MenuPopup and turns touches into selections. setItems must be called before
 * the view is drawn or touched. It derives the padding, the close area in the top-right corner,
 * the row height and a single text size shared by all rows. onDraw paints the background and each
 * row with its icon, label, separator and optional badge. onTouchEvent highlights the row under
 * the finger and, on release, reports that row's type to the listener, or -1 when the close area
 * is released.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.ralnelia.gkbd.util.DimenUtils;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.RectUtils;
import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.util.cache.PooledRect;
import com.ralnelia.gkbd.util.cache.RectPool;
import com.ralnelia.gkbd.view.keyboard.KeyboardView2;

import java.util.ArrayList;

class MenuView extends View {
	private MenuPopup.ItemSelectListener listener;
	
	private ArrayList<MenuItem> items;
	private int contentWidth;
	private int contentHeight;
	
	/**
	 * Top and bottom come from the popup's gaps. Left and right are fixed insets, and the right
	 * inset also sets the width of the close area.
	 */
	private Rect padding;
	
	/**
	 * A close area in the top-right corner that is padding.right wide and padding.top high, above
	 * the first row.
	 */
	private Rect touchArea;
	private boolean pressed;
	private int selectedIndex = -1;
	private int iconGap;
	
	private int rowHeight;
	private int iconWidth;
	private int textWidth;
	private float textSize;
	
	/**
	 * Index 0 is the normal background and index 1 is drawn while the close area is pressed.
	 */
	private Drawable[] backgrounds;
	
	public boolean showIcon;

	public MenuView(Context context, View anchor) {
		super(context);
		
		ResourceResolver rr = ResourceResolver.getInstance(context);
		backgrounds = new Drawable[2];
		backgrounds[0] = rr.getDrawableByName("menu_popup_bg", (Drawable) null);
		backgrounds[1] = rr.getDrawableByName("menu_popup_bg_over", (Drawable) null);
	}
	
	//
	// event
	//
	public void setListener(MenuPopup.ItemSelectListener listener) {
		this.listener = listener;
	}
	
	//
	// methods
	//
	public void setItems(ArrayList<MenuItem> items, int contentWidth, int contentHeight, int topGap, int bottomGap) {
		padding = new Rect();
		padding.top = topGap;
		padding.bottom = bottomGap;
		padding.left = (int)DimenUtils.dpToPx(10);
		padding.right = (int)DimenUtils.dpToPx(30);
		
		touchArea = new Rect();
		touchArea.right = contentWidth;
		touchArea.left = touchArea.right - padding.right;
		touchArea.bottom = padding.top;
		pressed = false;
		
		iconGap = (int)DimenUtils.dpToPx(4);
		
		this.items = items;
		this.contentWidth = contentWidth;
		this.contentHeight = contentHeight;
		
		int itemCount = this.items.size();
		rowHeight = (this.contentHeight - padding.bottom - padding.top) / itemCount;
		iconWidth = (int)(rowHeight * 0.8f);
		textWidth = this.contentWidth - iconWidth - padding.left - padding.right - iconGap;
		
		Paint textPaint = DrawUtils.obtainPaint(null);
		String longText = "";
		float longTextWidth = 0;

		// Only the widest label under the default paint is measured, so every row uses the one
		// size that fits it.
		for (int i = 0; i < itemCount; i++) {
			MenuItem item = this.items.get(i);
			float itemTextWidth = textPaint.measureText(item.text);
			if (itemTextWidth > longTextWidth) {
				longTextWidth = itemTextWidth;
				longText = item.text;
			}
		}
		
		// The widest label is fitted to the text column and half the row height.
		textSize = DrawUtils.searchTextSize(textPaint, longText, textWidth, 0.5f * rowHeight);
		DrawUtils.recyclePaint(textPaint);
		
		requestLayout();
		invalidate();
	}
	
	//
	// Drawing
	//
	@Override
	protected void onDraw(Canvas canvas) {
		if (items == null) {
			return;
		}
		
		RectPool pool = RectPool.getInstance();
		PooledRect rcPooled = pool.obtain(0, 0, getWidth(), getHeight());
		Rect rc = rcPooled.rect;
		
		Drawable dr = null;
		Paint paint = DrawUtils.obtainPaint(null);
		
		try {
			dr = pressed ? backgrounds[1] : backgrounds[0];
		}
		catch (Exception e) {
		}
		
		// Without a background drawable, the view falls back to a flat grey fill with an outline.
		if (dr == null) {
			canvas.drawColor(0xffe6e6e6);
			paint.setColor(0xfff9f081);
			DrawUtils.drawRectOutline(canvas, paint, rc);
		}
		else {
			DrawUtils.drawDrawable(canvas, dr, rc);
		}
		
		paint.setTextSize(textSize);
		
		int itemCount = items.size();
		PooledRect itemRcPooled = pool.obtainFrom(rc);
		Rect itemRc = itemRcPooled.rect;
		// Rows start below the top gap and are inset horizontally by the padding. Each row begins
		// where the previous one ended.
		itemRc.left += padding.left;
		itemRc.right -= padding.right;
		itemRc.top = padding.top;
		
		for (int i = 0; i < itemCount; i++) {
			itemRc.bottom = itemRc.top + rowHeight;
			
			drawItem(canvas, paint, itemRc, i, selectedIndex == i);
			
			itemRc.top = itemRc.bottom;
		}

		// The pooled rectangles and paint are returned to their pools when drawing finishes.
		DrawUtils.recyclePaint(paint);
		pool.recycle(rcPooled);
		pool.recycle(itemRcPooled);
	}
	
	private void drawItem(Canvas canvas, Paint paint, Rect itemRc, int index, boolean isSelected) {
		MenuItem item = items.get(index);
		
		// Each row is filled first, near-black when selected and dark grey otherwise.
		if (isSelected) {
			paint.setColor(0xff080808);
			canvas.drawRect(itemRc, paint);
		}
		else {
			paint.setColor(0xff2a2a2a);
			canvas.drawRect(itemRc, paint);
		}
		
		RectPool pool = RectPool.getInstance();
		PooledRect iconRcPooled = pool.obtainFrom(itemRc);
		PooledRect textRcPooled = pool.obtainFrom(itemRc);
		Rect iconRc = iconRcPooled.rect;
		Rect textRc = textRcPooled.rect;
		
		// The icon takes the left iconWidth of the row. The text runs from the icon's right edge
		// plus the gap to the row's right edge.
		iconRc.right = iconRc.left + iconWidth;
		DrawUtils.drawDrawableCentered(canvas, item.icon, iconRc, 100, true);
		
		textRc.left = iconRc.right + iconGap;
		paint.setColor(Color.WHITE);
		DrawUtils.drawText(canvas, paint, textRc, item.text, 32);
		
		if (index != items.size() - 1) {
			paint.setColor(0xff454545);
			canvas.drawLine(iconRc.left + 2, itemRc.bottom - 2, textRc.right - 2, itemRc.bottom - 2, paint);
		}

		// badge on the item of type 1
		if (showIcon && item.type == 1) {
			PooledRect badgeRcPooled = pool.obtainEmpty();
			Rect badgeRc = badgeRcPooled.rect;
			// The badge is 60% of the icon width, centered on the icon's right edge and aligned
			// with the row's top. A 72 px icon gives a 43 px badge.
			int badgeSize = iconRc.width() * 6 / 10;
			badgeRc.left = iconRc.right - badgeSize / 2;
			badgeRc.right = badgeRc.left + badgeSize;
			badgeRc.top = itemRc.top;
			badgeRc.bottom = badgeRc.top + badgeSize;
			KeyboardView2.drawNewBadge(getContext(), canvas, badgeRc);
			pool.recycle(badgeRcPooled);
		}
		
		pool.recycle(iconRcPooled);
		pool.recycle(textRcPooled);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(
				resolveSize(contentWidth, widthMeasureSpec),
				resolveSize(contentHeight, heightMeasureSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
		
		int indexAtPos = indexAt(event.getX(), event.getY());
		// 1 when the release selects an item, 0 otherwise
		int type = 0;
		
		// On down or move, touching the close area marks it pressed and clears the highlight. Any
		// other position highlights the row under the finger, or -1 if there is none.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			pressed = isInsideTouchArea(event.getX(), event.getY());
			if (!pressed) {
				selectedIndex = indexAtPos;
			}
			else {
				selectedIndex = -1;
			}
			break;
			
		case MotionEvent.ACTION_UP:
			// A release on the row that was last highlighted selects it. A release outside any row
			// while nothing is highlighted acts like the close area, and a press on the close area
			// cancels any selection.
			if (selectedIndex == indexAtPos) {
				type = (indexAtPos >= 0) ? 1 : 0;
			}
			else if (selectedIndex < 0 && indexAtPos < 0) {
				pressed = true;
			}
			
			if (pressed) {
				type = 0;
			}
			
			selectedIndex = -1;

			// The release clears the highlight and then reports either the selected row's type or
			// -1.
			if (type != 0 && listener != null) {
				listener.onItemSelected(items.get(indexAtPos).type);
			}
			else if (pressed) {
				listener.onItemSelected(-1);
			}
			
			pressed = false;
			break;
		}
		
		invalidate();
		
		return handled;
	}
	
	/**
	 * Returns false before setItems has created the area.
	 */
	private boolean isInsideTouchArea(float x, float y) {
		try {
			return RectUtils.containsPoint(touchArea, (int)x, (int)y);
		}
		catch (Exception e) {
		}
		
		return false;
	}
	
	/**
	 * The y coordinate is shifted past the top gap and divided by the row height. With a top gap
	 * of 60 and rows of 90, y = 200 gives (200 - 60) / 90 = 1. Points in the bottom gap, past the
	 * last row, or before setItems return -1.
	 */
	private int indexAt(float x, float y) {
		try {
			y -= padding.top;
			
			if (x < 0 || x >= getWidth()) {
				return -1;
			}
			
			if (y < 0 || y >= getHeight() - padding.bottom) {
				return -1;
			}
			
			int index = (int)(y / rowHeight);
			if (index >= items.size()) {
				return -1;
			}
			
			return index;
		}
		catch (Exception e) {
		}
		
		return -1;
	}
}
