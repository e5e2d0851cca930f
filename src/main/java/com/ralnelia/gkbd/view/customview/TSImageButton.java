/*
 * A button that draws a normal or a pressed drawable centered in its bounds, driven by a pressed
 * flag that the single-touch hooks of its parent class update. Down and move set pressed when the
 * point lies inside the view; up clears it and calls the stored click listener if the release
 * point is inside. A disabled button gets a grey tint over its image, and a pressed one with no
 * pressed image gets a blue tint instead. Each hook borrows a rectangle from the shared RectPool
 * and recycles it before returning.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.RectUtils;
import com.ralnelia.gkbd.util.cache.PooledRect;
import com.ralnelia.gkbd.util.cache.RectPool;

public class TSImageButton extends TSSingleTouchView {
	/**
	 * Index 0 holds the normal image and index 1 the pressed image, which may be null.
	 */
	protected Drawable[] images = new Drawable[2];
	protected boolean pressed = false;
	protected OnClickListener clickListener;
	protected int imageAlpha = 100;

	public TSImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		// Kept here because onTouchUp calls the listener itself.
		clickListener = l;
	}

	public void setImage(Drawable image) {
		setImages(image, null);
	}

	public void setImages(Drawable normal, Drawable over) {
		pressed = false;
		images[0] = normal;
		images[1] = over;
		try {
			invalidate();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		pressed = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!isEnabled()) {
			pressed = false;
		}

		RectPool rp = RectPool.getInstance();
		PooledRect bounds = rp.obtain(0, 0, getWidth(), getHeight());
		Drawable image = null;

		if (pressed) {
			image = images[1];
		} else {
			image = images[0];
		}
		// With no pressed image, the normal one is drawn while pressed.
		if (image == null && pressed) {
			image = images[0];
		}

		if (image != null) {
			try {
				DrawUtils.drawDrawableCentered(canvas, image, bounds.rect, imageAlpha, true);
			} catch (Exception e) {
			}
		}

		if (image != null) {
			// The tint is clipped to the drawable's current bounds.
			Rect rect = image.getBounds();
			canvas.save();
			canvas.clipRect(rect);
			if (!isEnabled()) {
				// Disabled takes precedence; onDraw has already cleared pressed for a disabled
				// button.
				canvas.drawColor(0xA05F5F5F);
			} else if (pressed && images[1] == null) {
				canvas.drawColor(0xA0A0A0FF);
			}
			canvas.restore();
		}

		rp.recycle(bounds);

	}

	@Override
	protected boolean onTouchDown(float x, float y) {
		if (!isEnabled()) {
			pressed = false;
			// Returns false, the same result as a down outside the view.
			return false;
		}
		RectPool rp = RectPool.getInstance();
		PooledRect bounds = rp.obtain(0, 0, getWidth(), getHeight());
		pressed = RectUtils.containsPoint(bounds.rect, (int) x, (int) y);
		rp.recycle(bounds);
		invalidate();
		return pressed;
	}

	@Override
	protected void onTouchMove(float x, float y) {
		RectPool rp = RectPool.getInstance();
		PooledRect bounds = rp.obtain(0, 0, getWidth(), getHeight());
		// Dragging off the view clears pressed and dragging back sets it again, so the highlight
		// follows the finger.
		pressed = RectUtils.containsPoint(bounds.rect, (int) x, (int) y);
		rp.recycle(bounds);
		invalidate();
	}

	@Override
	protected void onTouchUp(float x, float y) {
		RectPool rp = RectPool.getInstance();
		PooledRect bounds = rp.obtain(0, 0, getWidth(), getHeight());
		Rect rect = bounds.rect;
		pressed = false;
		// Only the release point is checked; where the touch started is not.
		if (RectUtils.containsPoint(rect, (int) x, (int) y)) {
			if (clickListener != null) {
				clickListener.onClick(this);
			}
		}

		rp.recycle(bounds);
		invalidate();
	}
}
