/*
 * Base for views that follow one pointer: onTouchEvent reads the event coordinates and forwards
 * down, move and up to the abstract hooks. It refuses touches while the view is hidden, disabled,
 * or after disableTouch.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public abstract class TSSingleTouchView extends View {
	
	protected int viewTag;
	protected boolean touchDisabled;
	
	public TSSingleTouchView(Context context) {
		super(context);
	}

	public TSSingleTouchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TSSingleTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewTag(int nTag) {
		viewTag = nTag;
	}

	public int getViewTag() {
		return viewTag;
	}

	/**
	 * One-way switch; nothing in this class sets it back to false.
	 */
	protected void disableTouch() {
		touchDisabled = true;
	}
	
	protected abstract boolean onTouchDown(float fX, float fY);
	protected abstract void onTouchMove(float fX, float fY);
	protected abstract void onTouchUp(float fX,float fY);
	
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		if (touchDisabled)
			return false;
		
		if (!isShown() || !isEnabled())
			return false;

		float fX = 0;
		float fY = 0;
		
		switch (evt.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			fX = evt.getX();
			fY = evt.getY();
			// The hook's result is returned as is, so false here keeps the rest of the gesture
			// from reaching this view.
			return onTouchDown(fX, fY);
			
		case MotionEvent.ACTION_MOVE:
			fX = evt.getX();
			fY = evt.getY();
			onTouchMove(fX, fY);
			return true;
			
		case MotionEvent.ACTION_UP:
			fX = evt.getX();
			fY = evt.getY();
			onTouchUp(fX, fY);
			return true;
		}

		// Cancel and pointer events fall through here unhandled.
		return false;
	}
	
}
