/*
 * A text button drawn from two state drawables, with its label sized to 80% of the width and 60%
 * of the height. The pressed state comes from the touch hooks: a press must start inside the view,
 * moves update it, and a release inside calls the listener directly. Focus changes, disabling and
 * setPressed all clear it.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.util.RectUtils;

public class TSTextButton extends TSSingleTouchView {

	Rect bounds;
	protected View.OnClickListener clickListener;
	protected Drawable[] stateDrawables = new Drawable[2];
	protected boolean pressed = false;
	
	protected String text = null;
	
	public TSTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Drawable normal = null;
		Drawable press = null;
		
		text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
		
		// If the attribute is absent, startsWith throws on null and the catch leaves text null, so
		// no label is drawn; an '@' value is read as a numeric string id.
		try {
			if (text.startsWith("@")) {
				int id = Integer.parseInt(text.substring(1));
				Resources res = context.getResources();
				text = res.getString(id);
			}
		} catch (Exception e) {
			text = null;
		}
		
		ResourceResolver r = ResourceResolver.getInstance(context);
		normal = r.getDrawableByName("btn_default", null);
		press = r.getDrawableByName("btn_default_over", null);
		
		setStateDrawables(normal, press);
	}

	/**
	 * The argument is ignored: framework press requests never show the pressed look, and any call
	 * clears it.
	 */
	@Override
	public void setPressed(boolean fPressed) {
		pressed = false;
		invalidate();
	}
	
	public void setText(int id) {
		try { setText(getContext().getString(id)); } catch (Exception e) {}
	}
	
	public void setText(String text) {
		this.text = text;
		invalidate();
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		super.setOnClickListener(l);
		clickListener = l;
	}
	
	public void setImage(Drawable d) {
		// The pressed drawable is cleared, so onDraw falls back to this image when pressed.
		setStateDrawables(d, null);
	}
	
	public void setStateDrawables(Drawable normal, Drawable press) {
		stateDrawables[0] = normal;
		stateDrawables[1] = press;
		try {
			invalidate();
		} catch (Exception e) {
			// ignore
		}
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		pressed = false;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas c) {
		if (!isEnabled()) {
			pressed = false;
		}
		
		// The Rect is allocated once and resized on each draw.
		if (bounds == null) {
			bounds = new Rect(0, 0, getWidth(), getHeight());
		} else {
			bounds.right = getWidth();
			bounds.bottom = getHeight();
		}
		
		Drawable d = null;
		if (pressed) {
			d = stateDrawables[1];
		} else {
			d = stateDrawables[0];
		}
		
		if (d == null && pressed) {
			d = stateDrawables[0];
		}
		DrawUtils.drawDrawable(c, d, bounds);
		
		if (text != null && text.length() > 0) {
			Paint p = DrawUtils.obtainPaint(null);
			
			float textSize = DrawUtils.searchTextSize(p, text, bounds.width() * 0.80f, bounds.height() * 0.60f);
			// Light text when pressed, dark text otherwise.
			p.setColor(pressed?0xFFF8F8F8:0xFF434343);
			p.setTextSize(textSize);
			
			DrawUtils.drawText(c, p, bounds, text, 34);
			
			DrawUtils.recyclePaint(p);
		}
	}

	@Override
	protected boolean onTouchDown(float fX, float fY) {
		if (!isEnabled()) {
			pressed = false;
			return false;
		}

		// Only a press inside the view is kept; returning false stops the rest of the gesture
		// arriving.
		pressed = false;
		if (fX >= 0 && fY >= 0 && fX < getWidth() && fY < getHeight()) {
			pressed = true;
		}
		
		invalidate();
		
		return pressed;
	}

	@Override
	protected void onTouchMove(float fX, float fY) {
		Rect r = new Rect(0, 0, getWidth(), getHeight());
		pressed = RectUtils.containsPoint(r, (int)fX, (int)fY);
		invalidate();
	}

	@Override
	protected void onTouchUp(float fX, float fY) {
		Rect r = new Rect(0, 0, getWidth(), getHeight());
		// Pressed is cleared on every release, and the listener runs synchronously only when
		// RectUtils.containsPoint puts the release inside the view.
		pressed = false;
		if (RectUtils.containsPoint(r, (int)fX, (int)fY)) {
			if (clickListener != null) {
				clickListener.onClick(this);
			}
		}
		invalidate();
	}

}
