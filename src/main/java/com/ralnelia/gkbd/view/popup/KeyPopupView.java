/*
 * Draws the enlarged preview of one key above the keyboard. bind() has to run before the view is
 * measured or drawn. It picks the label, text size, content size and padded drawing rectangle.
 * onMeasure then reports that content size, and onDraw paints a key background image followed by
 * either text or the provider's drawable inside the rectangle. onDraw asks the content provider
 * for the drawable again rather than keeping the one bind() saw. Touches are never consumed.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.skin.KeyLayout;
import com.ralnelia.gkbd.skin.KeyStyle;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.view.keyboard.KeyLabelDrawable;

class KeyPopupView extends View {
	/**
	 * Supplies padding, background images and text colour. While it or key is null, onDraw draws
	 * nothing and onMeasure falls back to the default size.
	 */
	private KeyStyle keyInfo;
	public KeyDefinition key;
	
	/**
	 * Holds null rather than an empty string, so an absent label and a blank one are handled
	 * alike.
	 */
	private CharSequence label;
	/**
	 * contentWidth and contentHeight are the size reported by onMeasure and the area the
	 * background image is stretched over.
	 */
	private int contentWidth;
	private int contentHeight;
	private float labelTextSize;
	private KeyPopupOverlay.KeyPopupContentProvider contentProvider;
	/**
	 * Content area inset by the style padding; text and drawables are drawn inside it, not over
	 * the full content size.
	 */
	private Rect bounds;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets every touch fall through to whatever lies beneath the popup.
		return false;
	}
	
	public KeyPopupView(Context ctx, KeyPopupOverlay.KeyPopupContentProvider contentProvider) {
		super(ctx);
		
		this.contentProvider = contentProvider;
		bounds = new Rect();
	}
	
	public int getContentWidth() {
		return contentWidth;
	}
	
	public int getContentHeight() {
		return contentHeight;
	}
	
	/**
	 * Width is the text width with the default typeface plus the left and right padding. For
	 * example, 40px of text with 6px padding on each side gives 52. Null or empty labels give 0
	 * before keyInfo is read; otherwise keyInfo must be non-null.
	 */
	private static float measureLabelWidth(CharSequence label, KeyStyle keyInfo, float labelTextSize) {
		if (label == null) {
			return 0;
		}
		
		int len = label.length();
		if (len < 1) {
			return 0;
		}
		
		// The paint comes from a shared pool and is handed back before returning.
		Paint paint = DrawUtils.obtainPaint((Typeface) null);
		paint.setTextSize(labelTextSize);
		
		float labelWidth = paint.measureText(label, 0, len);
		if (keyInfo.padding != null) {
			labelWidth += keyInfo.padding.left + keyInfo.padding.right;
		}
		
		DrawUtils.recyclePaint(paint);
		return labelWidth;
	}
	
	/**
	 * Width starts at the key's own width and height at the bubble height. A KeyLabelDrawable
	 * reporting positive label sizes replaces them and blocks widening to fit the text. Example:
	 * key width 60, text 80, bubble width 70 gives 80; a drawable width of 50 would give 50, then
	 * be raised to 70.
	 */
	public void bind(KeyDefinition key, KeyStyle keyInfo, KeyLayout bubble) {		
		// Cleared first so a previous key's label cannot survive when the provider returns
		// nothing.
		label = null;

		this.keyInfo = keyInfo;
		
		this.key = key;
		
		contentWidth = key.getBounds().width();
		contentHeight = (int)bubble.height;
		
		boolean customWidth = false;
		boolean applyPadding = true;
		
		Drawable dr = null;
		if (contentProvider != null) {
			dr = contentProvider.getDrawable(key);
    		
        	if ((dr != null) && (dr instanceof KeyLabelDrawable)) {
        		KeyLabelDrawable kld = (KeyLabelDrawable)dr;
        		
        		int labelWidth = kld.getLabelWidth();
        		int labelHeight = kld.getLabelHeight();
        		
        		if (labelHeight > 0) {
        			customWidth = true;
        			applyPadding = true;
        			contentHeight = labelHeight;
        		}
        		
        		if (labelWidth > 0) {
        			customWidth = true;
        			applyPadding = true;
        			contentWidth = labelWidth;
        		}
        		
        		// This overrides the applyPadding values set above, so for a KeyLabelDrawable
        		// padding applies exactly when it does not clear the background.
        		if (kld.shouldClearBackground()) {
        			applyPadding = false;
        		}
        		else {
        			applyPadding = true;
        		}
			}
        }
		
		if (contentProvider == null) {
			label = key.label;
		}
		else {
			label = contentProvider.getLabel(key);
		}
		if ((label != null) && (label.length() <= 0)) {
			label = null;
		}
		
		// The provider is dereferenced here even when it was null-checked above, so a provider is
		// required in practice.
		labelTextSize = contentProvider.getTextSize(key);
		
		float labelWidth;
		
		if (label != null) {
			labelWidth = measureLabelWidth(label, keyInfo, labelTextSize);
		}
		else {
			labelWidth = 0;
		}
		
		// Only plain text can widen the popup; a size reported by the drawable is kept as is.
		if ((!customWidth) && (labelWidth > 0) && (labelWidth > contentWidth)) {
			contentWidth = (int)labelWidth;
		}
        
        // The bubble width is the minimum, whatever the key or label width.
        if (contentWidth < bubble.width) {
        	contentWidth = (int)bubble.width;
		}
		
		// With a null style the bounds keep their previous values, but onDraw returns early in
		// that case.
		if (keyInfo != null) {
			bounds.set(0, 0, contentWidth, contentHeight);
			// Clear-background drawables skip the padding so they fill the whole content area.
			if ((keyInfo.padding != null) && (applyPadding == true)) {
				bounds.left += keyInfo.padding.left;
				bounds.top += keyInfo.padding.top;
				bounds.right -= keyInfo.padding.right;
				bounds.bottom -= keyInfo.padding.bottom;
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {		
		if ((keyInfo == null) || (key == null)) {
			return;
		}
		
		Drawable dr = null;
		if (contentProvider == null) {
			dr = null;
		}
		else {
			dr = contentProvider.getDrawable(key);
		}
		
		boolean drawBackground = true;
		if ((dr != null) && (dr instanceof KeyLabelDrawable)) {
			KeyLabelDrawable kld = (KeyLabelDrawable)dr;
			
			if (kld.shouldClearBackground()) {
				drawBackground = false;
			}
		}
		
		DisplayInfo displayInfo = DisplayInfo.getInstance(getContext());
		boolean darkTheme = displayInfo.isShifted();
		
		if (drawBackground == true) {
			// Keys with more than one long-press alternative get overImage, others normalImage,
			// chosen by the isShifted state.
			boolean hasAlternative = (key.getLongCount(darkTheme) > 1) ? true:false;
			
			if (hasAlternative) {
				DrawUtils.drawDrawableAt(canvas, keyInfo.overImage, 0, 0, contentWidth, contentHeight);
			}
			else {
				DrawUtils.drawDrawableAt(canvas, keyInfo.normalImage, 0, 0, contentWidth, contentHeight);
			}
		}
		
		Paint paint = DrawUtils.obtainPaint((Typeface) null);
		paint.setColor(keyInfo.textColor);
		
		CharSequence label = null;
		
		// Text is only considered when there is no drawable; with a drawable the local label stays
		// null and the drawable branch below runs.
		if (dr == null) {
			if ((this.label != null) && (this.label.length() > 0)) {
				label = this.label;
			}
			else {
				if(darkTheme){
					label = key.shiftLabel;
				}else{
					label = key.label;
				}
				
				// A provider's label replaces the key's own label whenever a provider exists.
				if (contentProvider != null) {
					label = contentProvider.getLabel(key);
				}
			}
			
			// "(+)" is first drawn at half alpha (255 becomes 127). Alpha is then restored, and
			// the block below draws it again at full alpha.
			if ((label != null) && label.equals("(+)")) {
				int prevAlpha = paint.getAlpha();
				paint.setAlpha(prevAlpha >> 1);
				
				paint.setTextSize(labelTextSize);
				paint.setColor(keyInfo.textColor);
				
				DrawUtils.drawText(canvas, paint, bounds, "(+)", 34);
				
				paint.setAlpha(prevAlpha);
			}
		}
		
		if ((label != null) && (label.length() > 0)) {
			paint.setTextSize(labelTextSize);
			paint.setColor(keyInfo.textColor);
			
			DrawUtils.drawText(canvas, paint, bounds, label, 34);
		}
		else if (dr != null) {
			// Drawing errors are printed and swallowed, so the frame completes and the paint is
			// still returned to the pool.
			try {
				if (dr instanceof KeyLabelDrawable) {
					KeyLabelDrawable kld = (KeyLabelDrawable)dr;
					
					kld.drawLabel(canvas, bounds, false);
				}
				else {
					DrawUtils.drawDrawableCentered(canvas, dr, bounds, Gravity.BOTTOM, true);
				}
			} catch (Exception e) {
				e.printStackTrace();				
			}
		}
		
		DrawUtils.recyclePaint(paint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if ((keyInfo == null) || (key == null)) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else {
			setMeasuredDimension(
	     	      resolveSize(contentWidth, widthMeasureSpec),
	     	      resolveSize(contentHeight, heightMeasureSpec));
		}
	}
}
