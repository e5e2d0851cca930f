/*
 * Draws a filled triangle centered in the drawable's bounds, pointing up, down, left or right. The
 * triangle's Path is rebuilt only when the direction or the bounds change, and draw fills the
 * cached path with the current color. Nothing is drawn until bounds with a positive width and
 * height have produced a path. Static helpers turn an arrow glyph or a D-pad key code into one of
 * the four direction constants.
 */
package com.ralnelia.gkbd.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

public class ArrowDrawable extends Drawable {

	public static final int DIRECTION_UP = 0;
	public static final int DIRECTION_DOWN = 1;
	public static final int DIRECTION_LEFT = 2;
	public static final int DIRECTION_RIGHT = 3;

	private int color;
	private Paint paint;
	private int direction;
	/**
	 * Reused triangle corners: index 0 is the tip and indexes 1 and 2 are the base ends. The array
	 * is allocated on the first path build that gets past the size check.
	 */
	private Point[] points;
	/**
	 * Stays null until bounds of at least 1x1 have been seen, and draw skips while it is null.
	 */
	private Path path;

	public ArrowDrawable() {
	}

	public void setColor(int color) {
		this.color = color;
	}
	
	/**
	 * Expects one of the DIRECTION_ constants. The path is rebuilt when the direction actually
	 * changes, or when no path exists yet.
	 */
	public void setDirection(int direction) {
		int oldDirection = this.direction;

		this.direction = direction;

		if ( oldDirection != direction || path == null ) {
			updatePath();
		}
	}

	/**
	 * Example with bounds (0,0,100,50): iw = 30, ih = 24, the center is (50,25), x1 = 35, y1 = 13,
	 * x2 = 65 and y2 = 37. For UP this gives a tip at (50,13) and a base from (35,37) to (65,37).
	 */
	private void updatePath() {
		Rect rect = getBounds();
		if ( rect == null ) {
			return;
		}

		int w = rect.width();
		int h = rect.height();
		if ( w < 1 || h < 1 ) {
			return;
		}

		if ( path == null ) {
			path = new Path();
		}
		else {
			path.reset();
		}

		if ( points == null ) {
			points = new Point[3];
			for ( int i = 0; i < 3; i++ ) {
				points[i] = new Point();
			}
		}

		// The arrow's width is 60% of the smaller side and its height is 80% of that, so it fits
		// inside any aspect ratio.
		int iw = (int) (Math.min(w, h) * 0.6f);
		int ih = (int) (iw * 0.8f);

		int centerX = (rect.left + rect.right) >> 1;
		int centerY = (rect.top + rect.bottom) >> 1;

		int x1 = centerX - (iw >> 1);
		int y1 = centerY - (ih >> 1);

		int x2 = x1 + iw;
		int y2 = y1 + ih;

		switch (direction) {
			case DIRECTION_UP:
				points[0].x = centerX;
				points[0].y = y1;
				points[1].x = x1;
				points[1].y = y2;
				points[2].x = x2;
				points[2].y = y2;
				break;

			case DIRECTION_DOWN:
				points[0].x = centerX;
				points[0].y = y2;
				points[1].x = x1;
				points[1].y = y1;
				points[2].x = x2;
				points[2].y = y1;
				break;

			case DIRECTION_LEFT:
				points[0].x = x1;
				points[0].y = centerY;
				points[1].x = x2;
				points[1].y = y1;
				points[2].x = x2;
				points[2].y = y2;
				break;

			case DIRECTION_RIGHT:
				points[0].x = x2;
				points[0].y = centerY;
				points[1].x = x1;
				points[1].y = y1;
				points[2].x = x1;
				points[2].y = y2;
				break;
		}

		// The path starts at the tip, runs through both base corners, and then returns to the tip
		// to close the triangle.
		path.moveTo(points[0].x, points[0].y);
		for ( int i = 1; i < 3; i++ ) {
			path.lineTo(points[i].x, points[i].y);
		}
		// 삼각형으로 만듦 
		path.lineTo(points[0].x, points[0].y);
	}

	public void setBoundsFromRectF(RectF bounds) {
		if ( bounds == null ) {
			return;
		}

		// Casting truncates each edge toward zero, so 10.9 becomes 10.
		setBounds((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		// Comparison must happen before super.setBounds, because afterwards getBounds already
		// holds the new values and every call would look unchanged.
		boolean changed = boundsChanged(left, top, right, bottom);

		super.setBounds(left, top, right, bottom);

		if ( changed || path == null ) {
			updatePath();
		}

	}

	private boolean boundsChanged(int left, int top, int right, int bottom) {
		Rect bounds = getBounds();
		if ( bounds == null ) {
			return true;
		}

		return bounds.left != left || bounds.right != right || bounds.bottom != bottom || bounds.top != top;
	}

	@Override
	public void draw(Canvas canvas) {
		// A color of 0 (fully transparent) skips drawing entirely.
		if ( canvas == null || path == null || color == 0 ) {
			return;
		}

		// The Paint is created lazily and its color is reapplied on every draw, so setColor takes
		// effect on the next draw without rebuilding the path.
		if ( paint == null ) {
			paint = new Paint();
			paint.setAntiAlias(true);
		}

		paint.setColor(color);
		canvas.drawPath(path, paint);

	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}
	
	
	/**
	 * Only the left, down and right glyphs are matched, and every other character, including an up
	 * glyph, yields DIRECTION_UP.
	 */
	public static int directionFromChar(char focusChar) {
		int direction = DIRECTION_UP;
		switch (focusChar) {
			case '◀':
				direction = DIRECTION_LEFT;
				break;
			case '▼':
				direction = DIRECTION_DOWN;
				break;
			case '▶':
				direction = DIRECTION_RIGHT;
				break;
			default:
				direction = DIRECTION_UP;
				break;
		}
		
		return direction;
	}
	
	public static boolean isArrowKey(int keyCode) {
		boolean result;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				result = true;
				break;
			default:
				result = false;
				break;
		}
		return result;
	}
	
	/**
	 * Non-arrow keys also map to DIRECTION_UP, so callers need isArrowKey to tell a real up key
	 * from an unmatched one.
	 */
	public static int arrowKeyToDirection(int keyCode) {
		int direction;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				direction = ArrowDrawable.DIRECTION_LEFT;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				direction = ArrowDrawable.DIRECTION_RIGHT;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				direction = ArrowDrawable.DIRECTION_UP;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				direction = ArrowDrawable.DIRECTION_DOWN;
				break;
			default:
				direction = ArrowDrawable.DIRECTION_UP;
				break;
		}
		
		return direction;
	}

}
