/*
 * Wraps an offscreen ARGB_8888 bitmap together with a Canvas and a Paint from DrawUtils, so
 * content can be drawn once and copied onto a view's canvas with drawTo. resize swaps in a new
 * bitmap while keeping the same Canvas and Paint. release drops all three, and drawing works again
 * only after resize is called.
 */
package com.ralnelia.gkbd.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import com.ralnelia.gkbd.util.DrawUtils;

public class BitmapCanvas {
	private Bitmap bitmap;
	private Canvas canvas;
	private Paint paint;
	private int width, height;
	
	public BitmapCanvas(int width, int height) {
		this.resize(width, height);
	}
	
	public Canvas getCanvas() {
		return canvas;
	}
	
	public Paint getPaint() {
		return paint;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public int getWidth() {
		return this.width;
	}
	
	public int getHeight() {
		return this.height;
	}
	
	public void drawTo(Canvas parent) {
		parent.drawBitmap(bitmap, 0, 0, null);
	}
	
	public void release() {
		this.canvas = null;
		if( bitmap != null ) {
			bitmap.recycle();
		}
		this.bitmap = null;
		DrawUtils.recyclePaint(paint);
		this.paint = null;
	}
	
	/**
	 * resize bitmap canvas
	 */
	public void resize(int width, int height) {
		
		// release prev bitmap
		if( this.bitmap != null ) {
			// The old bitmap is recycled before its replacement is made, so callers must not hold
			// a getBitmap result across a resize.
			this.bitmap.recycle();
			this.bitmap = null;
		}
		
		// create new bitmap
		this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		// canvas
		if( this.canvas == null ) {
			this.canvas = new Canvas(bitmap);
		} else {
			this.canvas.setBitmap(bitmap);
		}
		
		// paint
		if( this.paint == null ) {
			this.paint = DrawUtils.obtainPaint(null);
		}
		this.width = width;
		this.height = height;
	}
	
	public void clearRect(Rect rect) {
		if( rect == null ) {
			this.clear();
		} else {
			synchronized (this.canvas) {
				this.canvas.save();
				this.canvas.clipRect(rect);
				this.clear();
				this.canvas.restore();
			}
		}
	}
	
	public void clear() {
		// CLEAR mode sets pixels to fully transparent instead of blending over them.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	}
	
	public void resetPaint()
	{
		if( this.paint != null ) {
			DrawUtils.recyclePaint(this.paint);
		}
		this.paint = DrawUtils.obtainPaint(null);
	}
}
