/*
 * Draws a framed preview: a grey rectangle offset 2dp from the left, a light panel inset 1dp, and
 * the image inset a further 3dp. While applying is set, a tag drawable covers the top-left of the
 * image. The rectangles come from RectPool and are returned to it at the end of each draw.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ralnelia.gkbd.util.DimenUtils;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.cache.PooledRect;
import com.ralnelia.gkbd.util.cache.RectPool;

public class TSSkinImageView extends android.view.View {

	Drawable image;
	boolean applying = false;
	Drawable applyingTag;
	
	public TSSkinImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The tag drawable is resolved by name; if the lookup throws, applyingTag stays null and
		// the tag is skipped.
		Resources r = context.getResources();
    	try {
			applyingTag = r.getDrawable(r.getIdentifier("skin_sel_tag_applying", "drawable", context.getPackageName()));
		} catch (Exception e) {
			applyingTag = null;
		}
	}
	
	public void setImage(Drawable d) {
		image = d;
		invalidate();
	}
	
	public void setApplying(boolean fvi) {
		// Redraws only when the flag actually changes.
		if (applying != fvi) {
			applying = fvi;
			invalidate();
		}
	}
	
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		
		int width = (int) DimenUtils.dpToPx(2f);
		int sep = (int) DimenUtils.dpToPx(1f);
		
		RectPool rp = RectPool.getInstance();
		PooledRect outer = rp.obtain(width, 0, getWidth(), getHeight());
		PooledRect middle = rp.obtainFrom(outer.rect);
		PooledRect inner = null;
		PooledRect tag = null;
		
		Paint pp = DrawUtils.obtainPaint(null);
		c.drawColor(0x0);
		{
			pp.setColor(0xFF7E7E7E);
			c.drawRect(outer.rect, pp);
		}
		{
			middle.rect.left += sep;
			middle.rect.right -= sep;
			middle.rect.top += sep;
			middle.rect.bottom -= sep;
			pp.setColor(0xFFF6F6F6);
			c.drawRect(middle.rect, pp);
		}
		
		inner  = rp.obtainFrom(middle.rect);
		width = (int)DimenUtils.dpToPx(3f);
		inner.rect.left += width;
		inner.rect.right -= width;
		inner.rect.top += width;
		inner.rect.bottom -= width;
		if (image != null)
		{
			DrawUtils.drawDrawable(c, image, inner.rect);
		}
		
		if (applying && applyingTag != null)
		{
			// Exceptions while sizing or drawing the tag are ignored, so the rest of the frame
			// still draws.
			try {
				tag = rp.obtainFrom(inner.rect);
				// x = 0 of the view, 40% of the image width, and height in the drawable's aspect
				// ratio: image width 200 and a 60x30 drawable give an 80x40 tag.
				tag.rect.left = 0;
				tag.rect.right = (int)(inner.rect.width() * 0.4f);
				int w = tag.rect.width();
				int h = w * applyingTag.getIntrinsicHeight() / applyingTag.getIntrinsicWidth(); 
				tag.rect.bottom = tag.rect.top + h;
				DrawUtils.drawDrawable(c, applyingTag, tag.rect);
			} catch (Exception e) {
			}
			rp.recycle(tag);
		}
		rp.recycle(outer);
		rp.recycle(middle);
		rp.recycle(inner);
		DrawUtils.recyclePaint(pp);
	}
	
}
