/*
 * Draws a dimmed button whose width and visibility depend on an integer state. State 1 hides it
 * with zero width. State 2 gives it 85% of the base width, a rounded translucent background and a
 * right-aligned drawable. Any other state gives it the remaining 15%, filled with the same
 * translucent color. onDraw recomputes a hit rectangle on every frame, and onTouchEvent, which
 * acts only in state 2, tests touches against it to track the pressed look and fire the click
 * listener on release.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.ralnelia.gkbd.util.DimenUtils;
import com.ralnelia.gkbd.util.DrawUtils;

public class StateButtonView extends View {

	protected View.OnClickListener clickListener;
	protected int state;
	protected Drawable[] stateDrawables = new Drawable[2];
	protected boolean pressed = false;
	protected RectF bounds;
	protected Rect canvasRect;
	protected Rect hitRect;
	protected int baseWidth;
	protected int baseHeight;
	
	/**
	 * Repeated values are ignored; otherwise visibility is switched and a new layout requested,
	 * because onMeasure derives the width from the state.
	 */
	public void setState(int nState) {
		if (state == nState) {
			return;
		}
		
		state = nState;
		int visibility = getVisibility();
		if (state == 1) {
			if (visibility != GONE) {
				setVisibility(GONE);
			}
		} else {
			if (visibility != VISIBLE) {
				setVisibility(VISIBLE);
			}
		}
		requestLayout();
		invalidate();
	}
	
	public StateButtonView(Context context, int width, int height) {
		super(context);
		this.baseWidth = width;
		this.baseHeight = height;
		bounds = new RectF();
		canvasRect = new Rect();
		hitRect = new Rect();
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		// Kept so onTouchEvent can call the listener itself, since that override never hands
		// touches to the base View.
		clickListener = l;
	}
	
	public void setStateDrawables(Drawable normal, Drawable press) {
		stateDrawables[0] = normal;
		stateDrawables[1] = press;
		if (stateDrawables[1] == null) {
			stateDrawables[0] = normal;
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = 0;
		int h = baseHeight;
		
		// Example: a base width of 200 gives w1 = 170 for state 2 and w2 = 30 for other states.
		int w1 = (int) (baseWidth * 85.0f / 100.0f);
		int w2 = baseWidth - w1;
		
		if (state == 1) {
			w = 0;
		} else if (state == 2) {
			w = w1;
		} else {
			w = w2;
		}
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// bounds is inset 2dp per side for the rounded background, while the hit area below is
		// centred on the full canvas.
		canvasRect.set(0, 0, getWidth(), getHeight());
		bounds.set(0, 0, canvasRect.right, canvasRect.bottom);
		float div = DimenUtils.dpToPx(2f);
		float div2 = DimenUtils.dpToPx(2f);
		bounds.left += div;
		bounds.right -= div;
		bounds.top += div2;
		bounds.bottom -= div2;
		
		Drawable drawable;
		if (pressed) {
			drawable = stateDrawables[1];
		} else {
			drawable = stateDrawables[0];
		}
		
		Paint p = DrawUtils.obtainPaint(null);
		p.setColor(0xA0000000);
		
		if (state == 2) {
			float px = DimenUtils.dpToPx(4f);
			canvas.drawRoundRect(bounds, px, px, p);
			if (drawable != null) {
				DrawUtils.drawDrawableRightAligned(canvas, drawable, canvasRect, 13, true);
			}
		} else {
			canvas.drawColor(0xA0000000);
		}
		
		int cx, cy, cw2, ch2;
		
		// touchable area: the middle third of the view
		cx = canvasRect.width() / 2;
		cy = canvasRect.height() / 2;
		// Half of a third: a bounds 300px wide gives cw2 = 50, so the hit rect runs from cx-50 to
		// cx+50.
		cw2 = (int)(bounds.width() / 6.0f);
		ch2 = (int)(bounds.height() / 6.0f);
		hitRect.set(cx - cw2, cy - ch2, cx + cw2, cy + ch2);
		
		DrawUtils.recyclePaint(p);
	}
	
	private boolean containsPoint(int x, int y) {
		if (hitRect == null) {
			return false;
		}
		
		return hitRect.contains(x, y);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		// Outside state 2 the touch is refused, so no later events of that gesture arrive.
		if (state != 2) {
			return false;
		}
		
		boolean r = true;
		
		int action = evt.getActionMasked();
		float x = evt.getX();
		float y = evt.getY();
		boolean prevPressed = pressed;
		
		// Recomputed on every event, so sliding out of the hit rect drops the pressed look; before
		// the first draw hitRect is empty and no point counts as inside.
		pressed = containsPoint((int)x, (int)y);

		// The click fires only when the finger lifts inside the hit rect.
		if (action == MotionEvent.ACTION_UP) {
			if (pressed) {
				if (clickListener != null) { 
					clickListener.onClick(this);
				}
				pressed = false;
			}
		}
		
		if (prevPressed != pressed)
			invalidate();
		
		return r;
	}

}
