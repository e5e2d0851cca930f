/*
 * Draws a preview of a ten-key toolbar row for a given string and skin. onMeasure sizes the
 * preview area from the screen's sides, whatever the orientation. onDraw fills the skin
 * background, lays ten keys across the preview area centred in the view and draws one character of
 * the string on each. setString clears the text size so the next draw refits it to the widest
 * character.
 */
package com.ralnelia.gkbd.view.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.skin.Fill;
import com.ralnelia.gkbd.skin.LabelKeyStyle;
import com.ralnelia.gkbd.skin.Skin;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.RecycledStringBuilder;
import com.ralnelia.gkbd.util.RectUtils;

public class TSNumPadToolbarPreview extends View {

	/**
	 * Static, so all instances share these arrays; glyphWidths are the weights used to split the
	 * row into keyWidths.
	 */
	private static int[] keyWidths;
	private static float[] glyphWidths;
	
	private String text;
	private Skin skin;
	private Rect previewBounds = new Rect(0, 0, 0, 0);
	private Rect[] keyRects;
	private Rect keyBounds;
	private int backgroundHeight;
	private float textSize;
	
	public TSNumPadToolbarPreview(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
		
	}

	public void setString(String s) {
		text = s;
		textSize = 0;
		postInvalidate();
	}
	
	/**
	 * A null skin keeps the previous skin; a new skin is loaded before it is kept.
	 */
	public void setSkin(Skin s) {
		if (s != null) {
			s.load();
			skin = s;
		}
		postInvalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Rect displayRect = DisplayInfo.getInstance(getContext()).getScreenRect();
		
		// Example: a 1080x1920 screen gives w=1920, a preview area 972 wide (90% of 1080),
		// keyHeight 134, a background 960 high and a requested width of 1944.
		int w = Math.max(displayRect.width(), displayRect.height());
		int previewAreaWidth = Math.min(displayRect.width(), displayRect.height());
		int keyHeight;
		int keyboardHeight = w / 2;	// Get size for landspace keyboard regardless actual size (portrait/landspace)
		
		keyHeight = w * 7/100;
		previewAreaWidth = previewAreaWidth * 90/100;
		backgroundHeight = keyboardHeight;
		
		previewBounds.set(0, 0, previewAreaWidth, keyHeight);
		widthMeasureSpec = resolveSize(previewAreaWidth*2, widthMeasureSpec);
		heightMeasureSpec = resolveSize(keyHeight, heightMeasureSpec);
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until setString supplies text. The text needs at least ten characters,
		// since each key reads text.charAt(i).
		if (text == null)
			return;
		
		Paint p = DrawUtils.obtainPaint((Typeface) null);
		
		layoutKeys(p);
		
		canvas.save();
		
		float tx = (getWidth() - previewBounds.width()) / 2.0f;
		float ty = (getHeight() - previewBounds.height()) / 2.0f;
		
		Fill fill = (skin != null) ? skin.getBackground() : null;
		
		if (fill != null) {
			// The background is filled before the translate, so it covers the full width of the
			// view from the top, not just the key row.
			fill.drawInRect(canvas, p, 0, 0, getWidth(), backgroundHeight);
		}
		
		canvas.translate(tx, ty);
		
		final int count = keyRects.length;
		RecycledStringBuilder sb = RecycledStringBuilder.obtain();
		
		for (int i = 0; i < count; i++) {
			sb.clear();
			sb.append(text.charAt(i));
			drawKey(canvas, p, sb, keyRects[i]);
		}
		
		DrawUtils.recyclePaint(p);
		
		canvas.restore();
	}
	
	/**
	 * Reuses one Rect and narrows it by 1px on each side. Both drawKey and the text-size fit in
	 * layoutKeys read this shared rect.
	 */
	private void setKeyBounds(Rect rect) {
		if (keyBounds == null) {
			keyBounds = new Rect(rect);
		} else {
			keyBounds.set(rect);
		}
		keyBounds.left += 1;
		keyBounds.right -= 1;
	}
	
	private void drawKey(Canvas canvas, Paint p, CharSequence label, Rect rect) {
		LabelKeyStyle ks = null;
		
		setKeyBounds(rect);
		
		try {
			// Every key uses the skin's key style at index 1. With no skin, or no normal image,
			// the key is a grey box with black text.
			ks = skin.getKeyByIndex(1);
		} catch (Exception e) {
			// No skin defined
		} 
		
		if (ks == null || ks.normalImage == null) {
			p.setColor(0xffcdcdcd);
			canvas.drawRect(keyBounds, p);
		} else {
			DrawUtils.drawDrawable(canvas, ks.normalImage, keyBounds);
		}
		int color = (ks == null) ? 0xff000000 : ks.textColor;

		p.setTextSize(textSize);
		p.setColor(color);
		
		DrawUtils.drawText(canvas, p, keyBounds, label, 34);
	}
	
	private void layoutKeys(Paint p) {
		// Boundary
		final int width = previewBounds.width();
		final int height = previewBounds.height();
		final int margin = 2;
		final float keyGapRatio = 0.1f;
		
		// Assume 10 keys by default. 
		final int NUMKEYS = 10;
		// Example: a preview 134px high gives gapY 13.4, so the keys run from y 13 to 121.
		final float gapY = (float) (height * keyGapRatio);

		if (keyRects == null) {
			keyRects = new Rect[NUMKEYS];
			for (int i = 0; i < NUMKEYS; i++) {
				keyRects[i] = new Rect();
			}
		}
		
		if (glyphWidths == null) {
			glyphWidths = new float[NUMKEYS];
			keyWidths = new int[NUMKEYS];
		}
		
		// Split the width inside the margins into key widths
		RectUtils.distributeByWeight(width - margin * 2, glyphWidths, keyWidths);
		
		// Do layout
		int left = margin;
		int top = (int) (gapY);
		int bottom = height - top;
		
		for (int i = 0; i < NUMKEYS; i++) {
			keyRects[i].set(left, top, left + keyWidths[i], bottom);
			left += keyWidths[i];
		}
		
		setKeyBounds(keyRects[0]);
		
		// Runs only after setString has cleared textSize. The widest of the first ten glyphs sets
		// the size, fitted to the first key's width and 70% of its height.
		if (textSize == 0) {
			float [] widths = new float[NUMKEYS + 1];
			p.getTextWidths(text, widths);
			
			float maxWidth = 0;
			char biggest = text.charAt(0);
			for (int i = 0; i < NUMKEYS; i++) {
				if (widths[i] > maxWidth) {
					biggest = text.charAt(i);
					maxWidth = widths[i];
				}
			}

			textSize = DrawUtils.searchTextSize(p, String.valueOf(biggest), 
			  keyBounds.width(), keyBounds.height() * 0.7f);
		}
		
	}
	
}
