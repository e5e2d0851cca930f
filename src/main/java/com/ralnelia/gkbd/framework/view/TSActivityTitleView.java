/*
 * Draws a title bar by filling the view with a background color, stretching an optional background
 * drawable over the full bounds, and then drawing the title text inside a pooled rectangle. The
 * setters store state and call invalidate so the next onDraw picks it up.
 */
package com.ralnelia.gkbd.framework.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ralnelia.gkbd.util.DimenUtils;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.cache.PooledRect;
import com.ralnelia.gkbd.util.cache.RectPool;

public class TSActivityTitleView extends View{
	int backgroundColor = 0;
	Paint titlePaint;
	Drawable icon;
	String titleText;
	int titleColor = 0xffffffff;
	Drawable backgroundDrawable;
	
	public TSActivityTitleView(Context context) {
		super(context);
	}
	
	public TSActivityTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setIcon(Drawable drawable){
		this.icon = drawable;
		invalidate();
	}

	public void setTitleText(CharSequence titleText) {
		setTitleText(titleText == null ? null : titleText.toString());
	}
	
	public void setTitleText(String titleText) {
		this.titleText = titleText;
		invalidate();
	}
	
	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		RectPool rectPool = RectPool.getInstance();

		canvas.drawColor(backgroundColor);
		DrawUtils.drawDrawableAt(canvas, backgroundDrawable, 0, 0, getWidth(), getHeight());
		
		// The paint is created on the first draw and reused by every later draw.
		if(titlePaint == null){
			titlePaint = new Paint();
			titlePaint.setAntiAlias(true);
		}
		// With a null or empty title only the background is drawn, and the return comes before
		// obtain, so no pooled rect is left outstanding.
		if(titleText == null || titleText.length() < 1)
			return;
		titlePaint.setColor(titleColor);
		// The rect must go back to the pool through recycle at the end of this method.
		PooledRect tr = rectPool.obtain(0, 0, getWidth(), getHeight());
		{
			Rect rect = tr.rect;
			// Only the left edge moves, by 3 dp, so the text area is the full width minus that
			// inset.
			rect.left = (int)DimenUtils.dpToPx(3.0f);
			
			// The size is searched with the fixed sample "ABC" against the width and half the
			// height, so it does not change with the title's length.
			float textSize = DrawUtils.searchTextSize(titlePaint, "ABC", rect.width(), rect.height() * 0.5f);
			titlePaint.setTextSize(textSize);
			DrawUtils.drawText(canvas, titlePaint, rect, titleText, 32);
		}
		rectPool.recycle(tr);
	}
	@Override
	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
		invalidate();
	}
	
	@Override
	public void setBackgroundDrawable(Drawable background) {
		backgroundDrawable = background;
		invalidate();
	}
}
