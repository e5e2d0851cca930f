/*
 * Abstract drawable for a key label that the keyboard paints through drawLabel instead of the
 * normal Drawable draw path, so draw, alpha and colour filter calls do nothing. It keeps the key
 * the label belongs to, whether this is the alternate variant, and a horizontal offset that
 * subclasses use to slide the label.
 */
package com.ralnelia.gkbd.view.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.key.KeyDefinition;

/** Base drawable for custom key labels, such as the space key */
public abstract class KeyLabelDrawable extends Drawable {
    protected boolean alternate;
    protected KeyDefinition key;

    protected int offset = 0;
    protected int settledOffset = 0;

    @SuppressWarnings("unused")
    private Rect bounds;

    public KeyLabelDrawable(Context context, KeyDefinition key, boolean alternate) {
        this.alternate = alternate;
        this.key = key;
        this.bounds = new Rect();
    }

    public int getOffset() {
        return this.offset;
    }

    /**
     * Offsets from -9 to 9 snap to zero. Larger ones are taken only when they differ from the last
     * accepted value by more than 3, which filters small jitter: with 20 accepted, 22 is ignored
     * and 24 replaces it.
     */
    public void setOffset(int offset) {
        if (offset > -10 && offset < 10) {
            this.offset = 0;
            this.settledOffset = 0;
        } else {
            if (Math.abs(this.settledOffset - offset) > 3) {
                this.offset = offset;
                this.settledOffset = this.offset;
            }
        }
    }

    public int getInset() {
        return 0;
    }

    public void setKey(KeyDefinition key) {
        this.key = key;
    }


    public boolean isDynamic() {
        return false;
    }

    /** Draws the label content for the given key button rectangle */
    public abstract void drawLabel(Canvas canvas, Rect keyBounds, boolean pressed);

    /** Converts a pixel value to a percent of key width */
    public abstract float toPercent(float pixels);

    public abstract int getLabelWidth();
    public abstract int getLabelHeight();
    public abstract float getTextSize();

    public boolean shouldClearBackground() {
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // Labels are drawn through drawLabel()
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
