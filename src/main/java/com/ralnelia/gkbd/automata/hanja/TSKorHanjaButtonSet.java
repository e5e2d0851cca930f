/*
 * Draws a strip of three mode radio buttons and a close button, and reports touches on them to a
 * callback. Cell rectangles, drawables and the label size are built once, on the first draw. After
 * that, touch down, move and up track the pressed cell and trigger a redraw. On release, cells 0–2
 * select that mode and cell 3 closes.
 */
package com.ralnelia.gkbd.automata.hanja;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.RectUtils;
import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.util.cache.PooledRect;
import com.ralnelia.gkbd.util.cache.RectPool;
import com.ralnelia.gkbd.view.customview.TSSingleTouchView;

public class TSKorHanjaButtonSet extends TSSingleTouchView {	
	/**
	 * The index of each label is the mode value passed to onSelect and compared against curMode.
	 */
	static final String[] modeLabels = { "\u6F22", "\u6F22(\uD55C)", "\uD55C(\u6F22)"};
	
	public interface ButtonSetCallback {
		void onClose();
		void onSelect(int mode);
	}
	
	int curMode;
	
	Drawable[] radioDrawables;
	Drawable[] closeDrawables;
		
	Rect[] cellRects;
	
	float labelSize;
	ButtonSetCallback callback;

	/**
	 * Index of the cell under the finger, or -1 when no cell is pressed.
	 */
	int pressedIndex = -1;	
	
	public TSKorHanjaButtonSet(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	
	public void setCallback(ButtonSetCallback callback) {
		this.callback = callback;
	}
	
	public void setCurMode(int mode) {
		curMode = mode;
	}
	
	/**
	 * Resources are set up here, not in the constructor, because the cell layout needs the view's
	 * measured width and height.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = DrawUtils.obtainPaint((Typeface) null);
				
		initResources(paint);
		
		super.onDraw(canvas);		

		int labelCount = modeLabels.length;
		int count = cellRects.length;
		
		RectPool rectPool = RectPool.getInstance();
		PooledRect textRect = rectPool.obtainEmpty();
		Rect rect = textRect.rect;
		
		for(int i = 0 ; i < count ; i++) {
			boolean pressed = false;
			boolean active = false;
			
			if(pressedIndex == i)
				pressed = true;
			
			if(i == curMode)
				active = true;
			
			rect.set(cellRects[i]);
			
			Drawable bg = null;
			
			// Cells past the labels are the close button, which uses its normal or pressed image.
			if(i >= labelCount) {
				if(pressed)
					bg = closeDrawables[1];
				else
					bg = closeDrawables[0];
			} else {
				if(pressed)
					bg = radioDrawables[1];
				else
					bg = radioDrawables[0];
				
				// The selected image is shown only when the active cell is not pressed; a press
				// takes priority.
				if(!pressed && active)					
					bg = radioDrawables[2];
				
				// The radio icon fills a square at the cell's left edge. The label is then drawn
				// in the rest of the cell, starting at the right of that square.
				rect.right = rect.left + rect.height();				
			}
			
			if(bg != null) {
				if(i < labelCount) {
					DrawUtils.drawDrawableCentered(canvas, bg, rect, 70, true);
				} else {
					DrawUtils.drawDrawableCentered(canvas, bg, rect, 60, true);
				}
			}
			
			if(i < labelCount) {
				int origLeft = rect.right;
				rect.set(cellRects[i]);
				rect.left = origLeft;
				paint.setTextSize(labelSize);				
				
				// A pressed or active label is drawn 10% larger and in its own colour.
				if(pressed) {
					paint.setColor(0xFF64B9CF);
					paint.setTextSize(labelSize * 1.1f);
				} else if(active) {
					paint.setColor(0xFFEE8004);
					paint.setTextSize(labelSize * 1.1f);
				} else {
					paint.setColor(0xFFFFFFFF);
				}
				
				DrawUtils.drawText(canvas, paint, rect, modeLabels[i], 34);				
			}
		}
		
		rectPool.recycle(textRect);
		DrawUtils.recyclePaint(paint);
	}
	
	private synchronized void initResources(Paint textPaint) {
		// Returns early once loaded, so the cell layout keeps the size the view had at its first
		// draw.
		if(radioDrawables != null)
			return;
		
		RectPool rectPool = RectPool.getInstance();
		radioDrawables = new Drawable[3];
		
		ResourceResolver res = ResourceResolver.getInstance(getContext());
		radioDrawables[0] = res.getDrawableByName("tskohanja_radio_normal", null);
		radioDrawables[1] = res.getDrawableByName("tskohanja_radio_over", null);
		radioDrawables[2] = res.getDrawableByName("tskohanja_radio_select", null);
		
		closeDrawables = new Drawable[2];
		closeDrawables[0] = res.getDrawableByName("tskohanja_close_normal", null);
		closeDrawables[1] = res.getDrawableByName("tskohanja_close_over", null);
		
		// Cell 3 is a square of the view's height at the right edge. The remaining width is split
		// into three cells, and up to one leftover pixel each goes to cells 2 and 1, with cell 0
		// taking whatever remains from x = 0. For example, width 402 and height 40 give a close
		// cell at 362–402 and a cellWidth of 120 with 2 spare pixels, so the cells become 241–362,
		// 120–241 and 0–120.
		cellRects = new Rect[4];
		
		int width = getWidth();
		int height = getHeight();
		
		cellRects[3] = new Rect(0, 0, width, height);
		cellRects[3].left = cellRects[3].right - height;
		
		int cellWidth = (width - cellRects[3].width()) / 3;
		int extra = width - cellRects[3].width() - cellWidth * 3;
		
		cellRects[2] = new Rect(0, 0, width, height);
		cellRects[2].right = cellRects[3].left;
		cellRects[2].left = cellRects[2].right - cellWidth;
		
		if(extra > 0) {
			extra--;
			cellRects[2].left -= 1;
		}
		
		cellRects[1] = new Rect(0, 0, width, height);
		cellRects[1].right = cellRects[2].left;
		cellRects[1].left = cellRects[1].right - cellWidth;
		
		if(extra > 0) {
			cellRects[1].left -= 1;
		}

		cellRects[0] = new Rect(0, 0, width, height);
		cellRects[0].right = cellRects[1].left;
		
		PooledRect lastRect = rectPool.obtainFrom(cellRects[0]);
		Rect rect = lastRect.rect;
		
		// The label size is fitted to 80% of cell 0 after its left icon square is removed, using
		// label 2 as the sample text.
		rect.left += cellRects[0].height();				
		
		labelSize = DrawUtils.searchTextSize(textPaint, modeLabels[2], rect.width() * 0.8f, rect.height() * 0.8f);
		
		rectPool.recycle(lastRect);
	}
	
	/**
	 * Before the first draw cellRects is null; the resulting exception is caught and the method
	 * returns -1.
	 */
	private int indexAt(float x, float y) {
		int i;
		int count;
	
		try {
			count = cellRects.length;
			
			for(i = 0 ; i < count ; i++) {
				if(RectUtils.containsPoint(cellRects[i], (int)x, (int)y))
					return i;
			}
		} catch(Exception ex){}
			
		return -1;
	}

	/**
	 * A touch outside every cell is not consumed.
	 */
	@Override
	protected boolean onTouchDown(float x, float y) {		
		pressedIndex = indexAt(x, y);
			
		if(pressedIndex < 0)
			return false;
		
		invalidate();
		return true;
	}

	@Override
	protected void onTouchMove(float x, float y) {
		int newIndex = indexAt(x, y);		
		
		if(pressedIndex != newIndex) {
			pressedIndex = newIndex;
			invalidate();
		}
	}

	@Override
	protected void onTouchUp(float x, float y) {				
		// The action uses the cell pressed at release time. Sliding off all cells sets
		// pressedIndex to -1 in onTouchMove, which cancels the press.
		if(pressedIndex > -1 && callback != null) {
			if(pressedIndex >= modeLabels.length) {
				callback.onClose();
			} else {
				curMode = pressedIndex;				
				callback.onSelect(pressedIndex);
			}
		}
		
		pressedIndex = -1;
		invalidate();
	}	
}
