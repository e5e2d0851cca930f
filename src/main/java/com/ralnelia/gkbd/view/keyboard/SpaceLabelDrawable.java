/*
 * Draws the space key as three labels (previous, current and next language) separated by two arrow
 * dividers above a space icon, and slides them sideways as the offset changes. setLabels stores
 * the texts. Each drawLabel call lays out the label area inside the key and fits a small and a
 * large text size for each label. It then moves the labels and blends their sizes and the side
 * labels' alpha by the offset, treating 100 in either direction as a full slide. Text sizes and
 * colours live in static arrays shared by all instances and are refilled on every draw.
 */
package com.ralnelia.gkbd.view.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.skin.LabelKeyStyle;
import com.ralnelia.gkbd.skin.Skin;
import com.ralnelia.gkbd.util.ArrowDrawable;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.RectUtils;
import com.ralnelia.gkbd.util.cache.PooledRect;
import com.ralnelia.gkbd.util.cache.RectPool;
import com.ralnelia.input.koreanlite.TSGlobalIME;

/**
 * Space Key drawable
 */
public class SpaceLabelDrawable extends KeyLabelDrawable {
    private FittedLabel[] labels;
    private Rect[] labelBounds;
    private Rect[] dividerBounds;
    private Rect area;
    private Rect iconBounds;
    private ArrowDrawable[] dividers;
    private Paint textPaint = new Paint();

    /**
     * Each draw fills all three entries of both arrays before reading them.
     */
    private static float[] textSizes = { 0, 0, 0 };
    private static int[] colors = { 0, 0, 0 };

    /**
     * Narrow-space flag from the layout; it narrows the label area in portrait, and a change
     * forces text sizes to be refitted.
     */
    private boolean shifted;

    public SpaceLabelDrawable(Context context, KeyDefinition key, boolean alternate) {
        super(context, key, alternate);

        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(false);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        labels = new FittedLabel[3];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = new FittedLabel();
        }

        dividerBounds = new Rect[2];
        labelBounds = new Rect[3];

        for (int i = 0; i < labelBounds.length; i++) {
            labelBounds[i] = new Rect();
            if (i < dividerBounds.length) {
                dividerBounds[i] = new Rect();
            }

        }
        area = new Rect();
    }

    /** Updates the left/center/right labels and shift state for drawing */
    public void setLabels(boolean shifted, String left, String center, String right) {
        this.shifted = shifted;
        this.labels[0].setText(shifted, left);
        this.labels[1].setText(shifted, center);
        this.labels[2].setText(shifted, right);
    }

    @Override
    public void drawLabel(Canvas canvas, Rect rect, boolean pressed) {
        // Nothing is drawn without a skin or for an empty key rectangle.
        Skin skin = TSGlobalIME.getInstance().loadCurrentSkin();
        if (skin == null) {
            return;
        }

        int w = rect.width();
        int h = rect.height();

        if (w == 0 || h == 0) {
            return;
        }

        canvas.save();
        // Drawing is done in key-local coordinates, from (0,0) to (w,h), clipped to the key.
        canvas.translate(rect.left, rect.top);
        canvas.clipRect(0, 0, w, h);

        Paint paint = this.textPaint;
        drawLabels(canvas, paint, skin, w, h, pressed);

        canvas.restore();
    }

    @Override
    public float toPercent(float pixels) {
        if (key != null) {
            Rect bounds = key.getBounds();
            if (bounds != null) {
                // For a 300 px wide key, 30 px gives 10.
                return ((pixels * 100) / bounds.width());
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    public float getTextSize() {
        if (key != null) {
            if (key.getBounds() != null) {
                // Text size is 10% of the key width, so a 300 px key gives 30.0; without a key or
                // bounds it is 0.
                return (key.getBounds().width() * 10 / 100.0f);
            } else
                return 0;
        } else {
            return 0;
        }
    }

    @Override
    public int getLabelWidth() {
        float rate = 0;
        // Divide width only if portrait

        try {
            boolean isLandscape = false;
            Rect ss = DisplayInfo.getInstance().getScreenRect();
            if (ss.width() > ss.height())
                isLandscape = true;

            // Only the alternate label in portrait has a width: 40% of the screen width, 432 for a
            // 1080 px screen. Any other case, or an exception, gives 0.
            if (alternate && isLandscape == false) {
                rate = 0.4f;
                return (int) (rate * ss.width());
            } else {
                return 0;
            }
        } catch (Exception ex) {

        }
        return 0;
    }

    /** Fits label text sizes to the key area and animates weight transition by horizontal movement */
    private void drawLabels(Canvas canvas, Paint paint, Skin skin, int w, int h, boolean pressed) {
        Rect ss = DisplayInfo.getInstance().getScreenRect();
        boolean isLandscape = false;
        if (ss.width() > ss.height())
            isLandscape = true;

        area.set(0, 0, w, h);

        // Width of the label area in percent of the key width
        int maxWidth = 66;

        // Landscape uses 70%, portrait with narrow space uses 60%, and otherwise 66%.
        if (isLandscape)
            maxWidth = 70;
        else if (shifted)
            maxWidth = 60;

        RectPool pool = RectPool.getInstance();

        // Label area, centered in the key
        PooledRect pr = pool.obtainEmpty();
        Rect bounds = pr.rect;
        RectUtils.scaleAroundCenter(area, maxWidth, 100, bounds);
        // The label area ends at 85% of the key height.
        bounds.bottom = (int) (bounds.top + area.height() * 0.85f);

        // Divider width
        int smallWidth = (bounds.width() * 12 / 100);

        // Set divider lines
        dividerBounds[0] = RectUtils.copyRect(bounds, dividerBounds[0]);
        dividerBounds[1] = RectUtils.copyRect(bounds, dividerBounds[1]);

        // Each divider takes 12% of the label area at its edge. For a 300 px portrait key the area
        // is about 198 px, each divider 23 px and the centre label 152 px.
        dividerBounds[0].left = bounds.left;
        dividerBounds[0].right = dividerBounds[0].left + smallWidth;

        dividerBounds[1].right = bounds.right;
        dividerBounds[1].left = dividerBounds[1].right - smallWidth;

        // Center label area between the dividers
        labelBounds[1].set(dividerBounds[0].right, bounds.top, dividerBounds[1].left, bounds.bottom);

        // The pooled rectangle goes back to the pool here; only values copied out of it are used
        // afterwards.
        pool.recycle(pr);

        // Draw space icon
        Drawable drawable = skin.getDrawable("space_normal");
        iconBounds = RectUtils.copyRect(area, iconBounds);
        // The space icon is centred in the bottom third of the key.
        iconBounds.top = area.top + (area.height() * 2 / 3);
        DrawUtils.drawDrawableCentered(canvas, drawable, iconBounds, 100, true);

        int textColor;
        // The alternate label takes its colour from the skin's bubble style. The normal one takes
        // it from the key style, using the pressed colour while pressed.
        if (alternate) {
            textColor = skin.getBubble().getKey(key).textColor;
        } else {
            LabelKeyStyle keyStyle = skin.findKeySkin(key);
            if (pressed) {
                textColor = keyStyle.overTextColor;
            } else {
                textColor = keyStyle.textColor;
            }
        }

        paint.setColor(textColor);

        // Dividers are created once per drawable, with directions 2 and 3.
        if (dividers == null) {
            dividers = new ArrowDrawable[2];
            dividers[0] = new ArrowDrawable();
            dividers[1] = new ArrowDrawable();
            dividers[0].setDirection(2);
            dividers[1].setDirection(3);
        }

        // All three labels are fitted to the centre label bounds, so a side label reaches the size
        // it would have in the centre.
        for (int i = 0; i < 3; i++) {
            // get sizes of each label
            labels[i].fit(paint, labelBounds[1], isLandscape);

            if (i < 2) {
                dividers[i].setBounds(dividerBounds[i]);
                dividers[i].setColor(textColor);
                dividers[i].draw(canvas);
            }
        }

        // Place side labels outside the dividers, as wide as their text at the small size
        paint.setTextSize(labels[0].minSize);
        // Side label widths come from their small size, so each side label sits just outside its
        // divider and is as wide as its text at that size.
        int leftTextWidth = (int) paint.measureText(labels[0].text);

        paint.setTextSize(labels[2].minSize);
        int rightTextWidth = (int) paint.measureText(labels[2].text);

        labelBounds[0] = RectUtils.copyRect(labelBounds[1], labelBounds[0]);
        labelBounds[0].right = dividerBounds[0].left;
        labelBounds[0].left = labelBounds[0].right - leftTextWidth;

        labelBounds[2] = RectUtils.copyRect(labelBounds[1], labelBounds[2]);
        labelBounds[2].left = dividerBounds[1].right;
        labelBounds[2].right = labelBounds[2].left + rightTextWidth;

        int diffLeft = 0;
        int diffRight = 0;
        // A negative offset moves everything toward the right label's place and a positive one
        // toward the left label's place. The shift is a percentage of the distance between
        // neighbouring label positions.
        if (offset < 0) {
            diffLeft = labelBounds[2].left - labelBounds[1].left;
            diffRight = labelBounds[2].right - labelBounds[1].right;
        } else if (offset > 0) {
            diffLeft = labelBounds[1].left - labelBounds[0].left;
            diffRight = labelBounds[1].right - labelBounds[0].right;
        } else {
            diffLeft = 0;
            diffRight = 0;
        }

        // Example: with offset -50 and the right label 100 px right of the centre one, every label
        // moves 50 px left.
        int margheinLeft = (offset * diffLeft / 100);
        int margheinRight = (offset * diffRight / 100);

        for (int i = 0; i < 3; i++) {
            labelBounds[i].left += margheinLeft;
            labelBounds[i].right += margheinRight;

            // Side labels grow with the offset, the center label shrinks
            textSizes[i] = labels[i].sizeAt(offset, (i != 1));
        }

        // The label sliding away from the centre stays at its small size: the left one for
        // negative offsets and the right one for positive ones.
        if (offset != 0) {
            if (offset < 0) {
                textSizes[0] = labels[0].sizeAt(0, true);
            } else {
                textSizes[2] = labels[2].sizeAt(0, true);
            }
        }

        colors[1] = textColor;
        // Side labels get 65% of the text colour's alpha at rest, rising to 100% at offset 100;
        // for alpha 255 and offset 0 this gives 165.
        int alpha = ((textColor >> 24) & 0xFF);
        alpha = alpha * ((Math.abs(offset) * 35 / 100) + 65) / 100;
        alpha <<= 24;
        colors[0] = (textColor & 0x00FFFFFF) | alpha;
        colors[2] = colors[0];

        // Labels are clipped 3 px inside each side of the key, so sliding text stops short of its
        // edges.
        canvas.save();

        // Draw the three labels
        canvas.clipRect(3, 0, area.right - 3, area.bottom);

        for (int i = 0; i < 3; i++) {
            String text = labels[i].text;
            paint.setColor(colors[i]);
            paint.setTextSize(textSizes[i]);
            DrawUtils.drawText(canvas, paint, labelBounds[i], text, 34);
        }

        canvas.restore();
    }

    /** Holds the current text plus computed min/max font sizes for a label */
    private static class FittedLabel {
        public String text;
        public float minSize;
        public float maxSize;

        /**
         * Stores the shift flag last passed to setText; a change marks the sizes for refitting.
         */
        private boolean alternate;
        private int cachedWidth;
        private int cachedHeight;

        private boolean dirty;

        public FittedLabel() {
        }

        public void setText(boolean alternate, String text) {
            // Changing the text or the flag marks the label dirty; setting the same values keeps
            // the fitted sizes.
            if (this.text == null || !this.text.equals(text) || this.alternate != alternate) {
                dirty = true;
            }

            this.alternate = alternate;
            this.text = text;
        }

        /** Returns the interpolated text size for the current offset position */
        public float sizeAt(int offset, boolean toGrow) {
            // Only the offset's magnitude matters.
            if (offset < 0) {
                offset = offset * -1;
            }

            // Growing labels run from minSize at 0 to maxSize at 100, and shrinking ones the other
            // way. With sizes 20 and 40, offset 30 gives 26 for a growing label and 34 for a
            // shrinking one.
            if (offset == 0) {
                return (toGrow) ? minSize : maxSize;
            } else if (offset == 100) {
                return (toGrow ? maxSize : minSize);
            } else {
                offset = (toGrow) ? offset : (100 - offset);
                return (minSize + (sizeRange() * offset / 100.0f));
            }
        }

        /** Returns the span between min and max size, used to interpolate text scaling */
        public float sizeRange() {
            return maxSize - minSize;
        }

        public void fit(Paint paint, Rect bounds, boolean landscape) {
            // Sizes are refitted when marked dirty, when not yet fitted, or when the bounds
            // changed size; otherwise the cached sizes are kept.
            boolean changed = dirty || (minSize == 0 || cachedWidth == 0);
            changed = (changed || (cachedWidth != bounds.width() || cachedHeight != bounds.height()));
            dirty = false;

            cachedWidth = bounds.width();
            cachedHeight = bounds.height();

            if (changed) {
                // The small size is searched against 30% of the height in portrait and 50% in
                // landscape, and the large size against 70% and 90%, both with the full width.
                float minVSpan = (landscape) ? 0.5f : 0.3f;
                float maxVSpan = (landscape) ? 0.9f : 0.7f;

                maxSize = DrawUtils.searchTextSize(paint, text, cachedWidth, cachedHeight * maxVSpan);
                minSize = DrawUtils.searchTextSize(paint, text, cachedWidth, cachedHeight * minVSpan);
            }
        }
    }

    @Override
    public boolean shouldClearBackground() {
        return false;
    }

    @Override
    public int getLabelHeight() {
        return 0;
    }

}
