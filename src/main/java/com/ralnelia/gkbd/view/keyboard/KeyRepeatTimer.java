/*
 * Listens to the shared tick timer to repeat a held key and to clear candidates after a delay.
 * setGesture starts or stops repeating for a gesture, and each tick then sends a key event with a
 * growing repeat count through the view's layout helper. setArmed starts a separate clock that
 * clears candidates each time longPressDelay passes while the candidate view is idle. The
 * constructor registers with the tick timer, and stop unregisters it.
 */
package com.ralnelia.gkbd.view.keyboard;

import com.ralnelia.gkbd.timer.TickTimer;

/**
 * Key repeat timer driven by TickTimer ticks.
 */
public class KeyRepeatTimer implements TickTimer.TickListener {

    private KeyboardView2 view;

    private long lastTime;
    private GestureTracker gesture;
    public int repeatCount;
    public int longPressDelay;
    private long lastRepeatTime;
    private boolean armed;
    private boolean running;

    public KeyRepeatTimer(KeyboardView2 view) {
        this.view = view;
        this.running = true;
        TickTimer.addListener(this);
    }

    /** Shut down this timer and remove from tick listeners. */
    public void stop() {
        TickTimer.removeListener(this);
        this.running = false;
    }

    @Override
    public void onTick(TickTimer timer, long now) {
        if (!running) {
            return;
        }

        if (gesture != null) {
            long elapsed = now - lastTime;
            // A repeat is sent when more than 50 ms have passed since the last one, or when the
            // tick time equals the stored time.
            if (elapsed == 0 || elapsed > 50) {
                repeatCount++;
                lastTime = now;
                try {
                    view.viewState.layoutHelper.sendKeyEvent(gesture, repeatCount);
                } catch (Exception e) {
                    // repeat failed
                }
            }
        }

        if (armed && view.candidateView != null) {
            if (!view.candidateView.isBusy()) {
                long longPressElapsed = now - lastRepeatTime;
                if (longPressElapsed > longPressDelay) {
                    lastRepeatTime = now;
                    view.clearCandidates();
                }
            }
        }
    }

    public void setGesture(boolean enabled, GestureTracker gesture) {
        if (enabled) {
            this.gesture = gesture;
        } else {
            this.gesture = null;
        }
        // A new gesture restarts the count at 1, so the first repeat sends 2; disabling sets the
        // count to 0.
        this.repeatCount = 0;
        if (this.gesture != null) {
            this.lastTime = TickTimer.getTime();
            this.repeatCount = 1;
        }
    }

    public void setArmed(boolean armed) {
        if (this.armed == armed) {
            return;
        }

        this.armed = armed;
        // Only a change from disarmed to armed restarts the delay clock; arming twice keeps the
        // original start.
        if (armed) {
            this.lastRepeatTime = TickTimer.getTime();
        }
    }

}
