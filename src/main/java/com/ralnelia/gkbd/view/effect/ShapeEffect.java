/*
 * Draws each pressed key with one of three colored shape styles: a filled circle, a shadow glow,
 * or a thin bar sliding down the key. At init each particle takes the next color from a palette
 * chosen by style, stored in its frame field as a 24-bit RGB value, and drawing puts an alpha
 * derived from the remaining life in the top byte. After the shape, each style asks the Drawer
 * callback to draw the key itself.
 */
package com.ralnelia.gkbd.view.effect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.util.DimenUtils;
import com.ralnelia.gkbd.util.cache.PooledRect;
import com.ralnelia.gkbd.util.cache.RectPool;

public class ShapeEffect extends BaseEffect {
	// circle
	protected static final int[] circleColors = { 0x5EFFF8, 0xFFFF60, 0xF796FF, };
	protected static final int[] rectColors = { 0x1114BE, 0xE932FB, 0x41EA5E, };
	protected static final int[] glowColors = { 0x00FF16, 0x00FFFF, 0xFF60FF, };

	/**
	 * Static cursor shared by all styles; it is advanced before reading, so the first color handed
	 * out is index 1.
	 */
	protected static int colorCursor = 0;
	/**
	 * Set once to 2dp in pixels on first construction; used as the bar's height.
	 */
	protected static int strokePx = 0;
	private int style;

	protected static int nextColor(int style) {
		int colors[] = circleColors;
		switch (style) {
		case 1:
			colors = rectColors;
			break;
		case 2:
			colors = glowColors;
			break;
		}
		colorCursor++;
		// Wraps over three colors, e.g. cursor 2 becomes 3 then 0.
		colorCursor %= colors.length;
		return colors[colorCursor];
	}

	public ShapeEffect(Context context, int style) {
		super(context);
		this.style = style;
		if (strokePx == 0) {
			strokePx = (int) DimenUtils.dpToPx(2);
		}
	}

	public void setStyle(int style) {
		this.style = style;
	}

	@Override
	protected void initParticle(Particle particle, @SuppressWarnings("unused") KeyDefinition key) {
		if (particle != null) {
			particle.frame = nextColor(style);
		}
	}

	/**
	 * Draws one particle in the current style
	 *
	 * @param canvas
	 * @param paint
	 */
	@Override
	protected void drawParticle(Canvas canvas, Paint paint, Particle particle, Drawer drawCallback) {
		if (particle == null || paint == null) {
			return;
		}
		// Style 1 draws with drawGlow and style 2 with drawBar, while nextColor gives them
		// rectColors and glowColors respectively.
		switch (style) {
		case 1:
			drawGlow(canvas, paint, particle, drawCallback);
			break;
		case 2:
			drawBar(canvas, paint, particle, drawCallback);
			break;
		default:
			drawCircle(canvas, paint, particle, drawCallback);
			break;
		}
	}

	private void drawCircle(Canvas canvas, Paint paint, Particle particle, Drawer drawCallback) {
		if (particle == null) {
			return;
		}
		if (particle.key == null) {
			return;
		}

		Rect bounds = particle.key.getBounds();
		if (bounds == null) {
			return;
		}

		int centerX = (bounds.left + bounds.right) / 2;
		int centerY = (bounds.top + bounds.bottom) / 2;

		// Radius is 35% of the key's shorter side.
		int minLen = Math.min(bounds.width(), bounds.height());
		// E.g. a 100x80 key gives radius 70 * 80 / 200 = 28.
		int radius = 70 * minLen / 200;

		int alpha = 0xff;
		// Fades over the last five ticks: life 5 gives 255, life 3 gives 153, life 1 gives 51, and
		// life 0 gives 0, raised to the floor of 10.
		if (particle.life <= 5) {
			alpha = particle.life * 255 / 5;
		}
		if (alpha > 0xff) {
			alpha = 0xff;
		} else if (alpha < 10) {
			alpha = 10;
		}

		// frame holds only RGB, so the alpha goes in the top byte.
		paint.setColor((alpha << 24) | particle.frame);

		canvas.drawCircle(centerX, centerY, radius, paint);
		if (drawCallback != null) {
			drawCallback.drawKey(canvas, paint, particle.key, particle.keyTheme, false, 0);
		}
	}

	private void drawGlow(Canvas canvas, Paint paint, Particle particle, Drawer drawCallback) {
		// Falls linearly from 255 at life 10 to 0 at life 0.
		int alpha = (255 * particle.life) / 10;
		int color = (alpha << 24) | particle.frame;
		paint.setShadowLayer(5, 0, 0, color);

		if (drawCallback != null) {
			drawCallback.drawKey(canvas, paint, particle.key, particle.keyTheme, false, color);
		}
		// Clears the shadow so later drawing with the shared paint is not shadowed.
		paint.setShadowLayer(0, 0, 0, 0);

	}

	private void drawBar(Canvas canvas, Paint paint, Particle particle, Drawer drawCallback) {
		if (paint == null || particle == null || particle.key == null) {
			return;
		}

		int alpha = (255 * particle.life) / 10;
		int color = (alpha << 24) | particle.frame;

		paint.setShadowLayer(10, 0, 0, color);
		paint.setColor(color);

		RectPool rp = RectPool.getInstance();
		PooledRect glowRect = rp.obtainFrom(particle.key.getContentBounds());
		// The bar descends as life drops: for a 100px content height, life 10 puts it at the top
		// and life 4 puts it 60px down.
		glowRect.rect.top = glowRect.rect.top + (glowRect.rect.height() * (10 - particle.life)) / 10;
		glowRect.rect.bottom = glowRect.rect.top + strokePx;

		canvas.drawRect(glowRect.rect, paint);
		// Returned to the pool immediately; glowRect must not be used after this.
		rp.recycle(glowRect);
		paint.setShadowLayer(0, 0, 0, 0);

		if (drawCallback != null) {
			drawCallback.drawKey(canvas, paint, particle.key, particle.keyTheme, false, 0);
		}
	}
}
