/*
 * Base for a toolbar strip that is drawn inside a host View rather than being a View itself. It
 * keeps a bounds rectangle, a visibility flag and the last skin it saw. The host sets the bounds
 * and calls dispatchDraw. It also forwards touches to the abstract press, move and release hooks.
 */
package com.ralnelia.gkbd.view.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.ralnelia.gkbd.skin.Skin;
import com.ralnelia.input.koreanlite.TSGlobalIME;

public abstract class BaseToolbar {

	protected View view;
	/**
	 * Uses the View visibility constants. Only View.VISIBLE counts as visible, so INVISIBLE and
	 * GONE both suppress invalidation.
	 */
	protected int visibility = View.VISIBLE;
	private Skin lastKeyboard;
	protected Rect bounds = new Rect();

	public BaseToolbar(View view) {
		setView(view);
	}

	public void setView(View view) {
		this.view = view;
	}

	public void setVisibility(int visibility) {
		this.visibility = visibility;
	}

	public boolean isVisible() {
		return visibility == View.VISIBLE;
	}

	public Context getContext() {
		return view.getContext();
	}

	public void setBounds(Rect bounds) {
		updateBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}

	public Rect getBounds() {
		return bounds;
	}

	/**
	 * Calls onBoundsChanged only when the size changes, not the position. For example, moving
	 * 0,0,100,40 to 10,0,110,40 keeps 100x40 and fires nothing.
	 */
	public void updateBounds(int l, int t, int r, int b) {
		int lastw = bounds.width();
		int lasth = bounds.height();

		bounds.set(l, t, r, b);
		if (lastw != getWidth2() || lasth != bounds.height()) {
			onBoundsChanged();
		}
	}

	protected void onBoundsChanged() {
	}

	public void invalidateView() {
		if (this.isVisible())
			view.invalidate();
	}

	public void postInvalidateView() {
		if (this.isVisible())
			view.postInvalidate();
	}

	public int getWidth2() {
		return bounds.width();
	}

	public int getHeight2() {
		return bounds.height();
	}

	/**
	 * Resolves the current skin on every draw and calls onKeyboardChanged before onDraw2 whenever
	 * the skin differs from the last one. While the skin is null, lastKeyboard stays null, so
	 * onKeyboardChanged(null) repeats on each draw and subclasses must accept null.
	 */
	protected void dispatchDraw(Canvas canvas) {
		TSGlobalIME ime = TSGlobalIME.getInstance();
		Skin skin = ime.loadCurrentSkin();

		if (skin != null) {
			skin.load();
		}

		if (lastKeyboard == null || !lastKeyboard.isSameSkin(skin)) {
			onKeyboardChanged(skin);
			lastKeyboard = skin;
		}

		onDraw2(canvas);
	}

	public void reset() {
	}

	abstract protected void onKeyboardChanged(Skin keyboard);

	abstract protected void onDraw2(Canvas c);

	abstract protected boolean onPress(float x, float y);

	abstract protected void onMove(float x, float y);

	abstract protected void onRelease(float x, float y);

}
