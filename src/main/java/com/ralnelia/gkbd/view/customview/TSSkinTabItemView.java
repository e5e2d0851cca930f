/*
 * Draws a tab with an icon, a title and an optional subtitle. It adds an underline strip when
 * selected or pressed, and an optional divider drawable on the right edge. The touch hooks drive
 * the pressed state, and a release posts a message that calls the click listener 100 ms later.
 * Icon and text are laid out as one group centred in the tab, with text sizes capped by the size
 * measured for a fixed sample word.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.ralnelia.gkbd.util.DimenUtils;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.RectUtils;
import com.ralnelia.gkbd.util.cache.PooledRect;
import com.ralnelia.gkbd.util.cache.RectPool;

public class TSSkinTabItemView extends TSSingleTouchView {

	Drawable[] iconDrawables;
	
	View.OnClickListener clickListener;
	
	String title;
	String subtitle;
	
	boolean pressed;
	boolean selected;
	
	Drawable badge;
	int badgeFlags;
	
	/**
	 * The Handler binds to the thread that built the view. Removing other queued messages with the
	 * same what collapses rapid releases into one call.
	 */
	Handler clickHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			removeMessages(msg.what);
			if (clickListener != null) {
				clickListener.onClick(TSSkinTabItemView.this);
			}
		}
	};
	
	public TSSkinTabItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// android:text holds literal text or '@' and a numeric resource id; a newline splits it
		// into title and subtitle. attrs must not be null.
		String text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
		if (text != null) {
			if (text.startsWith("@")) {
				int id = Integer.parseInt(text.substring(1));
				text = context.getResources().getString(id);
			}
			int p = text.indexOf("\n");
			if (p >= 0) {
				title = text.substring(0, p);
				subtitle = text.substring(p+1);
			} else {
				title = text;
				subtitle = null;
			}
		}
	}
	
	public void setIcons(Drawable normalIcon, Drawable selectedIcon) {
		if (iconDrawables == null) {
			iconDrawables = new Drawable[2];
		}
		
		iconDrawables[0] = normalIcon;
		iconDrawables[1] = selectedIcon;

		// A missing selected icon falls back to the normal one.
		if (iconDrawables[1] == null) {
			iconDrawables[1] = iconDrawables[0];
		}
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		clickListener = l;
		super.setOnClickListener(l);
	}
	
	public void setBadge(int flags, Drawable icon) {
		badgeFlags = flags;
		badge = icon;
		invalidate();
	}
	
	@Override
	public boolean isSelected() {
		return selected;
	}
	
	@Override
	public void setSelected(boolean select) {
		selected = select;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		final int color1 = 0xFF99CC00;
		
		Paint p = DrawUtils.obtainPaint(null);
		RectPool rp = RectPool.getInstance();
		PooledRect outer = rp.obtain(0, 0, getWidth(), getHeight());
		Drawable icon = null;
		int color;
		
		if (iconDrawables != null) {
			icon = iconDrawables[0];
		}
		
		// calculate icon drawable & text color
		if (selected || pressed) {
			color = color1;

			if (iconDrawables != null) {
				icon = iconDrawables[1];
			}
			
			PooledRect strip = rp.obtainFrom(outer.rect);
			{
				// strip
				int sep;

				Rect rect = strip.rect;

				// The strip is inset 4dp per side and is 5dp tall at the bottom. Example at 1px
				// per dp, width 100, with both divider flags set: left 4, right 94.
				sep = (int)DimenUtils.dpToPx(4f);
				if ((badgeFlags & 3) == 3) {
					// have both 'left' and 'right' dividers?
					// strip rect should not overlap with 'right' divider
					rect.right = (int)(rect.right - DimenUtils.dpToPx(2f));
				}
				
				rect.left += sep;
				rect.right -= sep;
				
				sep = (int)DimenUtils.dpToPx(5f);
				rect.top = rect.bottom - sep;
				
				p.setColor(color1);
				canvas.drawRect(rect, p);
			}
			rp.recycle(strip);
		} else {
			color = 0xFFFFFFFF;
		}

		// draw the right divider if necessary
		if ((badgeFlags & 1) == 1 && badge != null) {
			int dw = (int)DimenUtils.dpToPx(2f);
			int sep = (int)DimenUtils.dpToPx(6f);
			
			PooledRect r = rp.obtainFrom(outer.rect);
			r.rect.top += sep;
			r.rect.bottom -= sep;
			r.rect.left = r.rect.right - dw;

			DrawUtils.drawDrawable(canvas, badge, r.rect);
			rp.recycle(r);
		}
		
		// calculate icon size
		PooledRect area1 = rp.obtainEmpty();
		PooledRect area2 = rp.obtainEmpty();
		PooledRect textArea = null;
		
		String[] titles = new String[2];
		float[] textSize = new float[2];
		int[] textHeight = new int[2];
		Rect[] textBounds = new Rect[2];
		
		Rect b1 = area1.rect;	// icon & text body
		Rect i1 = area2.rect;	// icon area
		int w, h, bw, bh, w0, h0, iw;
		
		// icon & text body = outer rectangle (100%, 80%)
		RectUtils.scaleAroundCenter(outer.rect, 100, 80, b1);
		
		// icon area = icon & text body (28%, 80%)
		RectUtils.scaleAroundCenter(b1, 28, 80, i1);
		
		// icon width = min(icon area width, icon area height), height keeps the aspect ratio
		w = i1.width();
		h = i1.height();
		iw = Math.min(w, h);
		w0 = iw;
		// icon must be non-null here, so setIcons with a normal icon must come before the first
		// draw. Example: outer 200x100 gives b1 200x80 and i1 56x64, so iw = 56, and a 48x48 icon
		// gives h0 = 56.
		h0 = iw * icon.getIntrinsicHeight() / icon.getIntrinsicWidth();
		
		// icon rect and text area
		bh = Math.max(w0, h0);
		// The group is three icon sizes wide, capped at the view width. With bh = 56 it is 168
		// wide, placing the icon at x 16..72 and the text at 72..184.
		bw = bh * 3;
		if (bw > outer.rect.width())
			bw = outer.rect.width();
		i1.left = (b1.left + b1.right - bw) / 2;
		i1.right = i1.left + w0;
		i1.top = (b1.top + b1.bottom - h0) / 2;
		i1.bottom = i1.top + h0;
		
		textArea = rp.obtainFrom(b1);
		textArea.rect.left = i1.right;
		textArea.rect.right = textArea.rect.left + bw - i1.width();
		
		// Computed for the sample word within the text width and 40% of its height. Later sizes
		// replace it only when smaller, so it acts as a ceiling.
		float baseSize = DrawUtils.searchTextSize(p, "INSTALLED", textArea.rect.width(), textArea.rect.height() * 0.4f);
		
		// draw the icon
		DrawUtils.drawDrawable(canvas, icon, i1);
		
		titles[0] = title;
		titles[1] = subtitle;
		
		int texts;
		if (title == null) {
			texts = 0;
		} else if (subtitle == null) {
			texts = 1;
		} else {
			texts = 2;
		}
		
		// now title and subtitle
		if (texts < 1) {
			rp.recycle(area1);
			rp.recycle(area2);
			rp.recycle(textArea);
			rp.recycle(outer);
			return;
		}
		
		p.setColor(color);
		p.setFakeBoldText(true);
		
		if (texts == 1) {
			// A single title uses the middle 60% of the text area's height.
			RectUtils.scaleAroundCenter(textArea.rect, 100, 60, textArea.rect);
			p.setTextSize(baseSize);
			float calcSize = DrawUtils.searchTextSize(p, title, textArea.rect.width(), textArea.rect.height());
			if (calcSize < baseSize) {
				p.setTextSize(calcSize);
			}
			DrawUtils.drawText(canvas, p, textArea.rect, title, 34);
		} else {
			float multiple = 0.8f;
			textSize[0] = baseSize;
			// The subtitle is 80% of the title size, and each row height is rounded up by adding
			// 0.99 before truncation.
			textSize[1] = textSize[0] * multiple;
			p.setTextSize(textSize[0]);
			textHeight[0] = (int)(DrawUtils.getTextHeight(p) + 0.99f);
			p.setTextSize(textSize[1]);
			textHeight[1] = (int)(DrawUtils.getTextHeight(p) + 0.99f);
			PooledRect title2 = rp.obtainFrom(textArea.rect);
			PooledRect sub2 = rp.obtainFrom(textArea.rect);
			
			textBounds[0] = title2.rect;
			textBounds[1] = sub2.rect;

			h = textHeight[0] + textHeight[1];
			h0 = h;
			// Rows are stacked and centred: heights 20 and 16 in a text area from 10 to 90 put the
			// title at 32..52 and the subtitle at 52..68.
			textBounds[0].top = (textArea.rect.top + textArea.rect.bottom - h0) / 2;
			textBounds[0].bottom = textBounds[0].top + textHeight[0]; 
			textBounds[1].top = textBounds[0].bottom;
			textBounds[1].bottom = textBounds[1].top + textHeight[1];
			
			for (int i = 0; i < 2; i++) {
				Rect calcSize = textBounds[i];
				p.setTextSize(textSize[i]);
				float sizeUsed = DrawUtils.searchTextSize(p, titles[i], calcSize.width(), calcSize.height());
				if (sizeUsed < textSize[i]) {
					p.setTextSize(sizeUsed);
				}
				DrawUtils.drawText(canvas, p, calcSize, titles[i], 34);
			}
			
			rp.recycle(title2);
			rp.recycle(sub2);
		}
		
		rp.recycle(area1);
		rp.recycle(area2);
		rp.recycle(textArea);
		rp.recycle(outer);
		DrawUtils.recyclePaint(p);
	}

	@Override
	protected boolean onTouchDown(float fX, float fY) {
		// A selected tab ignores presses, and returning false stops the rest of the gesture
		// arriving.
		if (selected)
			return false;
		
		pressed = false;
		if (fX >= 0 && fY >= 0 && fX < getWidth() && fY < getHeight()) {
			pressed = true;
			invalidate();
		}
		
		return pressed;
	}

	@Override
	protected void onTouchMove(float fX, float fY) {
		if (selected)
			return;
		
		pressed = false;
		// Leaving the bounds drops the pressed look but keeps the gesture, so moving back in
		// restores it.
		if (fX >= 0 && fY >= 0 && fX < getWidth() && fY < getHeight()) {
			pressed = true;
		}
		invalidate();
	}

	@Override
	protected void onTouchUp(float fX, float fY) {
		if (pressed) {
			// The listener runs 100 ms later via clickHandler, while pressed is cleared and a
			// redraw requested at once.
			clickHandler.sendEmptyMessageDelayed(0, 100);
			pressed = false;
		}
		invalidate();
	}
	
}
