/*
 * Remembers the key, point and time where a touch started, and later compares a new hit against
 * them to decide whether moving to another key still counts as the same touch.
 */
package com.ralnelia.gkbd.view.keyboard;

import android.graphics.Rect;

import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.util.DateUtils;

/** Tracks touch event start position/time for gesture detection and cancel logic */
class TouchTracker {

    protected KeyDefinition key;
    protected float touchX;
    protected float touchY;
    protected long touchTime;

    public TouchTracker() {
    }

    public KeyDefinition getKey() {
        return this.key;
    }

    public void start(KeyDefinition key, float x, float y) {
        this.key = key;
        this.touchX = x;
        this.touchY = y;
        this.touchTime = DateUtils.currentTimeMillis();
    }

    /**
     * 0=same. 1:time, 2:distance
     */
    public int classifyHit(KeyDefinition key, float x, float y) {
        // A missing start key, a missing new key or the same key gives 0. After more than 200 ms
        // any other key gives 1. Otherwise the result is 2 only when the squared move reaches the
        // product of the smaller width and the smaller height: for keys of 100x150 and 80x150 the
        // limit is 12000, so a 100 px move gives 0 and a 120 px move gives 2.
        if (this.key == null || key == null) {
            return 0;
        }

        if (this.key.isSameKey(key)) {
            return 0;
        }

        long now = DateUtils.currentTimeMillis();
        if (now - this.touchTime > 200) {
            return 1;
        }

        Rect rect1 = this.key.getBounds();
        Rect rect2 = key.getBounds();
        int minSize = Math.min(rect1.width(), rect2.width());
        int minSize2 = Math.min(rect1.height(), rect2.height());
        float width = this.touchX - x;
        float height = this.touchY - y;
        return (width * width) + (height * height) < ((float) (minSize * minSize2)) ? 0 : 2;
    }

}
