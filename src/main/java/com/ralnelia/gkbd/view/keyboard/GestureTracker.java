/*
 * Follows one touch pointer from down to up over the keyboard view, keeping the key under the
 * finger, its start point and time, and the last point. press looks up a key and starts tracking.
 * move either reports horizontal drag on a slidable key, stays put inside the pressed key, or
 * switches to the key now under the finger. release reports the end of the touch to the view. Each
 * successful release, and each cancel, goes through reset, which unmarks the pressed key and sets
 * cancelled, so later moves and releases are ignored until the next successful press.
 */
package com.ralnelia.gkbd.view.keyboard;

import android.graphics.Point;

import com.ralnelia.gkbd.DeviceInfoText;
import com.ralnelia.gkbd.key.KeyDefinition;

public class GestureTracker  {

    public Point downPoint;
    public long downTime;
    public Point lastPoint;

    public KeyDefinition pressedKey;
    public int horizontalDrag;
    public boolean cancelled;
    public boolean longPressed;

    private KeyboardView2 listener;

    public GestureTracker(int pointerId, KeyboardView2 listener) {
        this.listener = listener;
        this.downPoint = new Point();
        this.lastPoint = new Point();
        this.horizontalDrag = 0;
    }

    /**
     * Returns false and leaves the tracker cancelled when no key lies under the point, so the
     * following move and release calls do nothing.
     */
    public boolean press(int x, int y, long time) {
        reset();

        pressedKey = listener.findKeyAt(x, y);

        if (pressedKey == null) {
            return false;
        }

        startAt(x, y, time);
        listener.onTouchDown(this, x, y);
        listener.markKeyPressed(pressedKey, true);

        return true;
    }

    private void startAt(int x, int y, long time) {
        downTime = time;
        cancelled = false;
        downPoint.set(x, y);
        lastPoint.set(x, y);
    }

    public boolean move(int x, int y, long time) {
        lastPoint.set(x, y);

        // Once cancelled, the tracker stays cancelled for the rest of the touch; only startAt
        // clears the flag.
        if (pressedKey == null || cancelled) {
            cancelled = true;
            return false;
        }

        boolean bypass = false;

        if (pressedKey.slidable) {
            // Drag is measured from the original down point, so a finger 40 px left of where it
            // touched gives -40.
            horizontalDrag = x - downPoint.x;
            listener.onTouchMove(this, x, y);
            listener.markKeyPressed(pressedKey, true);
            return true;
        }

        if (pressedKey.getBounds().contains(x, y)) {
            return true;
        }

        // Sliding onto a distant key releases the original key first
        KeyDefinition key = listener.findKeyAt(x, y);
        if (!DeviceInfoText.disableJumpRelease && key != null && pressedKey != null) {
            // A jump counts as distant when the two keys' layout weights or span counts differ by
            // more than one.
            if (key != null && (Math.abs(key.layoutWeight - pressedKey.layoutWeight) > 1 || Math.abs(key.spanCount - pressedKey.spanCount) > 1)) {
                bypass = true;
            }

            if (bypass) {
                release(downPoint.x, downPoint.y, time);
            }
        }

        listener.markKeyPressed(pressedKey, false);
        pressedKey = key;

        // Sliding off every key ends tracking, but the move is still reported as handled.
        if (pressedKey == null) {
            reset();
            return true;
        }

        // The new key starts a fresh press at the current point and time, so later drag and
        // release are measured from here.
        startAt(x, y, time);
        listener.onTouchMove(this, x, y);
        listener.markKeyPressed(pressedKey, true);

        return true;
    }

    public boolean release(int x, int y, long time) {
        lastPoint.set(x, y);

        if (cancelled || pressedKey == null) {
            cancelled = true;
            return false;
        }

        listener.onTouchRelease(this, x, y);
        reset();

        return true;
    }

    public boolean cancel(int x, int y, long time) {
        reset();
        return true;
    }

    public void reset() {
        if (pressedKey != null) {
            listener.markKeyPressed(pressedKey, false);
        }
        longPressed = false;
        downPoint.set(0, 0);
        horizontalDrag = 0;
        pressedKey = null;
        downTime = 0;
        cancelled = true;
    }

}
