/*
 * Types Korean on the keyboard, opens the hanja popup and picks a hanja word by touching its cell
 * in the grid. ImeHost supplies the keys and the editor, and Robolectric's application shadow
 * supplies the popup window.
 */
package com.ralnelia.input.koreanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnelia.gkbd.automata.hanja.HanjaPopup;
import com.ralnelia.gkbd.automata.hanja.TSKorHanjaListGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Hanja from the IME: 한국 typed on the Korean keyboard, the hanja key, 韓國 picked in the popup's grid by touch.
 */
@RunWith(RobolectricTestRunner.class)
public class HanjaTest {
    @Before
    public void freshSingletons() {
        // The popup and the dictionary state come from singletons, so they are reset before the
        // test builds its own ImeHost.
        ImeHost.freshSingletons();
    }

    @Test
    public void picksHanjaFromThePopup() {
        ImeHost host = new ImeHost();
        // The language key moves from the default English layout to the Korean one, so the
        // following key codes compose Hangul.
        host.tap("KEYCODE_USER_LANGUAGE");
        // Keys are tapped by key code, such as KEYCODE_G, and not by label, because the Korean
        // layout's labels are Hangul; the assertion shows that this sequence composes 한국.
        for (char c : "gksrnr".toCharArray()) {
            host.tap("KEYCODE_" + Character.toUpperCase(c));
        }
        assertEquals("한국", host.text());
        host.tap("KEYCODE_USER_HANJA");

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof HanjaPopup && popup.isShowing());
        TSKorHanjaListGridView grid = (TSKorHanjaListGridView) ImeHost.find(popup.getContentView(), TSKorHanjaListGridView.class::isInstance);
        View item = null;
        // Each grid cell is a ViewGroup whose first child holds the text, and the last cell
        // showing 韓國 is kept.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if ("韓國".equals(((TextView) ((ViewGroup) grid.getChildAt(i)).getChildAt(0)).getText().toString())) {
                item = grid.getChildAt(i);
            }
        }
        // getLeft and getTop are relative to the grid, so the cell's centre is already in the
        // grid's coordinates for its dispatchTouchEvent.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Running the looper lets the grid's item click commit the hanja in place of the composed
        // Hangul and dismiss the popup.
        host.idle();

        assertEquals("韓國", host.text());
        assertFalse(popup.isShowing());
    }
}
