/*
 * Fills its bounds with one solid color, narrowed on the left and right by the inset, by clipping
 * the canvas to that smaller rectangle and then drawing the color. The rectangle is borrowed from
 * the shared RectPool and returned at the end of each draw.
 */
package com.ralnelia.gkbd.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.util.cache.PooledRect;
import com.ralnelia.gkbd.util.cache.RectPool;

public class ClippedColorDrawable extends Drawable {

    int color;

    int inset;

    public ClippedColorDrawable(int color) {
        setColor(color);
    }

    public void setInset(int inset) {
        this.inset = inset;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void draw(Canvas canvas) {
        RectPool pool = RectPool.getInstance();
        PooledRect pr = pool.obtainFrom(getBounds());
        Rect rect = pr.rect;
        // Only the left and right edges move in. With bounds from x 0 to 100 and an inset of 10,
        // the fill covers x 10 to 90 at full height.
        rect.left += inset;
        rect.right -= inset;

        // The save and restore pair keeps the clip from affecting anything drawn on the canvas
        // afterwards.
        canvas.save();
        canvas.clipRect(rect);
        canvas.drawColor(color);
        canvas.restore();

        pool.recycle(pr);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

}
