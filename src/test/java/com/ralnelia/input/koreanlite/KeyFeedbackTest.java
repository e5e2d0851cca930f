/*
 * Drives a full ImeHost keyboard with Robolectric touches and checks key feedback through shadows
 * and reflection. The first test presses and releases keys, then reads the tone played on the
 * SoundFeedback singleton's pool, the vibrator and the preview overlay. It then turns the three
 * feedback settings off and restarts input so they take effect. The second test holds the period
 * key until its long-press popup shows, slides onto the first cell and lifts there. The down and
 * up helpers share one key's bounds, so each release lands where the press did.
 */
package com.ralnelia.input.koreanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.ralnelia.gkbd.feedback.SoundFeedback;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.view.popup.KeyPopupOverlay;
import com.ralnelia.gkbd.view.popup.KeyPopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** Key tone, vibration and preview bubble as set; the long-press popup of extra characters. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyFeedbackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ImeHost host;

    @Test
    public void keyToneVibrationAndBubbleFollowTheSettings() {
        host = new ImeHost();
        // The tone is looked up by name, so the test follows whatever raw id the build assigns.
        int tone = app.getResources().getIdentifier("keytone_default", "raw", app.getPackageName());
        // The pool sits in a private field of SoundFeedback's static instance, so it can only be
        // read after the ImeHost constructor has run.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(SoundFeedback.class, "instance"), "soundPool"));
        // Robolectric records playbacks only for sounds reported as loaded; without this call the
        // count below would stay zero whatever the setting.
        pool.notifyResourceLoaded(tone, true);
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));

        Rect q = down("q");
        assertEquals(1, pool.getResourcePlaybacks(tone).size());
        assertEquals(0.5f, pool.getResourcePlaybacks(tone).get(0).leftVolume, 0.001f);
        assertTrue(vibrator.isVibrating());
        assertEquals(50, vibrator.getMilliseconds());
        PopupWindow bubble = shadowOf(app).getLatestPopupWindow();
        assertTrue(bubble instanceof KeyPopupOverlay && bubble.isShowing());
        // The overlay's content view keeps the label it shows in a private field named label.
        assertEquals("q", String.valueOf((Object) ReflectionHelpers.getField(bubble.getContentView(), "label")));
        up(q);
        assertFalse(bubble.isShowing());
        assertEquals("q", host.text());

        SettingsStore settings = SettingsStore.getInstance(app);
        settings.putBoolean("use_keysound", false);
        settings.putBoolean("use_key_vib", false);
        settings.putBoolean("use_key_bubble", false);
        // The IME reads the changed settings when a session starts, so startInput follows the
        // puts. The pool and vibrator records are cleared after it so that only the w press is
        // counted.
        host.startInput();
        pool.clearPlayed();
        ShadowVibrator.reset();
        Rect w = down("w");
        assertEquals(0, pool.getResourcePlaybacks(tone).size());
        assertFalse(vibrator.isVibrating());
        assertFalse(bubble.isShowing());
        up(w);
        // Feedback is off but the key still types, so the text grows from q to qw.
        assertEquals("qw", host.text());
    }

    @Test
    public void longPressPopupCommitsThePickedCharacter() {
        host = new ImeHost();
        Rect dot = down(".");
        // Under Robolectric this sleep moves the fake clock 1500 ms past the down, beyond the
        // long-press delay; idle then runs the delayed callback that shows the popup.
        SystemClock.sleep(1500);
        host.idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup instanceof KeyPopupWindow && popup.isShowing());

        // Slide from the key onto the popup's first cell and lift there.
        View cells = popup.getContentView();
        int[] at = new int[2], kb = new int[2];
        cells.getLocationOnScreen(at);
        host.keyboard().getLocationOnScreen(kb);
        // Both locations are screen positions, so subtracting the keyboard's gives keyboard
        // coordinates; 20 px in from the popup's top-left corner falls inside its first cell.
        float x = at[0] - kb[0] + 20, y = at[1] - kb[1] + 20;
        // The move and up carry times after the 1500 ms hold, so they continue the same gesture as
        // the down at time 0.
        host.touch(MotionEvent.ACTION_MOVE, x, y, 1500);
        host.idle();
        host.touch(MotionEvent.ACTION_UP, x, y, 1600);
        host.idle();
        assertFalse(popup.isShowing());
        assertEquals("♥", host.text());

        // A plain tap after the popup closes still types a period, so the long press leaves no
        // state behind.
        host.tap(".");
        assertEquals("♥.", host.text());
    }

    private Rect down(String key) {
        Rect b = host.key(key).getBounds();
        // The down is at time 0 and the up at 10 on the key's centre, so the pair reads as a short
        // tap rather than a long press.
        host.touch(MotionEvent.ACTION_DOWN, b.centerX(), b.centerY(), 0);
        host.idle();
        return b;
    }

    private void up(Rect b) {
        host.touch(MotionEvent.ACTION_UP, b.centerX(), b.centerY(), 10);
        host.idle();
    }
}
