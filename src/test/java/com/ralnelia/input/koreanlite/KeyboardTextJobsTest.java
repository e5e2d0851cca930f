/*
 * Drives two layouts reached from the IME that commit whole strings instead of single letters: the
 * frequent-sentence layout toggled by the toolbar's favourites button, and the emoticon layouts of
 * the symbol chain. Taps commit a stored string and return to English, while long presses start an
 * edit activity whose int extra names the key pressed. The emoji picker is turned on through the
 * real settings screen before the ImeHost is built, so the IME starts with it. Long presses rely
 * on the fake clock, advanced by SystemClock.sleep and then run with idle.
 */
package com.ralnelia.input.koreanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnelia.gkbd.view.toolbar.ToolbarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Frequent sentences from the toolbar's favourites button, and the text emoticons and emoji picker of the symbol chain
 * driven from the IME.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardTextJobsTest {
    @Before
    public void setUp() {
        ImeHost.freshSingletons();
    }

    @Test
    public void favouritesButtonCommitsASentenceAndOpensItsEditor() {
        ImeHost host = new ImeHost();
        ToolbarView bar = (ToolbarView) ImeHost.find(host.inputView, ToolbarView.class::isInstance);
        tapFavourites(host, bar);
        // The favourites button toggles: the first tap opens the frequent layout and the second
        // returns to English.
        assertEquals("kbd_fqus_frequent", host.layout().layoutName);
        tapFavourites(host, bar);
        assertEquals("kbd_en_qwerty", host.layout().layoutName);

        tapFavourites(host, bar);
        // On the frequent layout the A key commits its stored sentence, and one commit returns the
        // keyboard to English.
        host.tap("KEYCODE_A");
        assertEquals("안녕하세요", host.text());
        assertEquals("kbd_en_qwerty", host.layout().layoutName);

        tapFavourites(host, bar);
        host.longPress("KEYCODE_B");
        Intent started = nextStartedActivity(host);
        assertEquals(TSFQUSEditActivity.class.getName(), started.getComponent().getClassName());
        // B is the second key, and its editor receives 2 as labelid; the default of 0 would mean
        // the extra is missing.
        assertEquals(2, started.getIntExtra("labelid", 0));
    }

    @Test
    public void symbolChainCommitsEmoticonsAndEmoji() {
        TSKeyboardSettingActivity settings = Robolectric.buildActivity(TSKeyboardSettingActivity.class).setup().get();
        // The setting is changed through the settings activity's list before the ImeHost is built,
        // so the new IME starts with the emoji key in place.
        SettingsScreensTest.tapRow(settings.findViewById(R.id.ts_pref_list), "이모지 키");
        ImeHost host = new ImeHost().focusWindow();
        host.tap("KEYCODE_USER_NUMBER_TOGGLE");
        host.tap("KEYCODE_USER_EMOTICON");
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(picker.isShowing());
        // Picker cells are found by their exact text; clicking this one commits its text to the
        // editor.
        click(host, picker.getContentView(), "\uD83D\uDE00");
        assertEquals("\uD83D\uDE00", host.text());
        // Clicking this label empties the editor again.
        click(host, picker.getContentView(), "\u232B");
        assertEquals("", host.text());
        // ABC closes the picker and leads back to the keyboard.
        click(host, picker.getContentView(), "ABC");

        // A 150 px swipe to the left on space moves along the symbol chain to the emoticon layout.
        swipeSpace(host, -150);
        assertEquals("kbd_symbol_emoticon", host.layout().layoutName);
        host.tap("KEYCODE_A");
        assertEquals("(^_^)", host.text());
        host.longPress("KEYCODE_B");
        Intent started = nextStartedActivity(host);
        assertEquals(TSEmoticonEditActivity.class.getName(), started.getComponent().getClassName());
        // As on the frequent layout, B's long press passes 2, here as emoid.
        assertEquals(2, started.getIntExtra("emoid", 0));
    }

    /** The favourites button is the left end of the toolbar. */
    private static void tapFavourites(ImeHost host, ToolbarView bar) {
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // x = 3 lies at the left end where the button sits; both events share the down time,
            // so they form a single tap.
            MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 3, bar.getHeight() / 2, 0);
            bar.dispatchTouchEvent(ev);
            ev.recycle();
        }
        host.idle();
    }

    /** Holds space, slides it sideways and lets go: the next layout of the chain. */
    private static void swipeSpace(ImeHost host, int dx) {
        Rect b = host.key("KEYCODE_SPACE").getBounds();
        host.touch(MotionEvent.ACTION_DOWN, b.centerX(), b.centerY(), 0);
        for (int i = 1; i <= 5; i++) {
            SystemClock.sleep(20);
            // Integer steps: with dx = -150 the moves land 30, 60, 90, 120 and 150 px left of
            // centre.
            host.touch(MotionEvent.ACTION_MOVE, b.centerX() + dx * i / 5, b.centerY(), 0);
            host.idle();
        }
        host.touch(MotionEvent.ACTION_UP, b.centerX() + dx, b.centerY(), 0);
        host.idle();
    }

    private static Intent nextStartedActivity(ImeHost host) {
        // 500 ms on the fake clock passes the long-press delay; idle then runs the callback that
        // starts the activity.
        SystemClock.sleep(500);
        host.idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void click(ImeHost host, View root, String text) {
        View v = ImeHost.find(root, w -> w instanceof TextView && text.equals(((TextView) w).getText().toString()));
        // A label that never appears fails with its text rather than a null pointer error.
        if (v == null) {
            throw new AssertionError("nothing shows " + text);
        }
        v.performClick();
        host.idle();
    }
}
