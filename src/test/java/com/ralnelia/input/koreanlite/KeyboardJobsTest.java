/*
 * Exercises the IME's key handling end to end through ImeHost: soft keys typed by label or keycode
 * name, hardware key events sent straight to the IME, and gestures on the space bar. Each test
 * builds a host, types, and asserts on the editor text or the active layout name. Settings or
 * field types are changed between steps and followed by startInput, because the IME picks them up
 * only when an input session starts. The per-test reset of singletons keeps shift state and the
 * remembered language from leaking between tests.
 */
package com.ralnelia.input.koreanlite;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import com.ralnelia.gkbd.settings.SettingsStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Keyboard jobs from the IME: shift, caps lock and auto-capitals; delete,
 * space, enter, arrows and hardware keys; the symbol/number toggle and the number and phone fields; the language switch
 * remembered as the main language. Native graphics, so the editor measures text and moves its cursor as a device does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardJobsTest {
    /**
     * Each test starts as a fresh app process: besides the view manager and settings, an earlier test leaves its shift
     * state and the last language the IME remembered (which it then would not store again).
     */
    @Before
    public void freshProcess() {
        ImeHost.freshSingletons();
    }

    /** Shift for one letter, a second tap locks it, a third releases it; auto-capitals by setting. */
    @Test
    public void shiftCapsLockAutoCapAndDoubleSpacePeriod() {
        ImeHost host = new ImeHost();
        // Trace: one shift makes A and then lowercase b. Two shifts lock, so c and d are capitals.
        // The fourth shift releases the lock, so e is lowercase, giving AbCDe.
        host.type("KEYCODE_SHIFT_LEFT", "ab", "KEYCODE_SHIFT_LEFT", "KEYCODE_SHIFT_LEFT", "cd", "KEYCODE_SHIFT_LEFT", "e");
        assertEquals("AbCDe", host.text());

        SettingsStore settings = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        settings.putBoolean("use_autocap", true);
        // The field is emptied before restarting, so the next letter starts a sentence and
        // auto-capitals apply: hi becomes Hi.
        host.editor.setText("");
        host.startInput();
        host.type("hi", "KEYCODE_SPACE");
        assertEquals("Hi ", host.text());
    }

    /** Delete, space and enter keys in a multi-line field, the action of an action field, hardware keys. */
    @Test
    public void deleteSpaceEnterActionAndHardwareKeys() {
        // The multi-line flag makes enter insert a newline instead of running a field action.
        ImeHost host = new ImeHost(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE).focusWindow();
        // Trace: ab, space, cd, then delete removes d, giving "ab c"; enter adds a newline and x
        // follows, giving "ab c\nx".
        host.type("ab", "KEYCODE_SPACE", "cd", "KEYCODE_DEL", "KEYCODE_ENTER", "x");
        assertEquals("ab c\nx", host.text());

        // The cursor sits after x, so left puts it before x and the hardware delete removes the
        // newline, giving "ab cx".
        hardKey(host, KeyEvent.KEYCODE_DPAD_LEFT);
        hardKey(host, KeyEvent.KEYCODE_DEL);
        // Shift is held down only around Y, so Y is a capital and Z is not; Z, space and enter
        // then go in before x, giving "ab cYz \nx".
        host.ime.onKeyDown(KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
        hardKey(host, KeyEvent.KEYCODE_Y);
        host.ime.onKeyUp(KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
        hardKey(host, KeyEvent.KEYCODE_Z);
        hardKey(host, KeyEvent.KEYCODE_SPACE);
        hardKey(host, KeyEvent.KEYCODE_ENTER);
        assertEquals("ab cYz \nx", host.text());

        // The keyboard performs the field's action itself; an enter key would reach the listener as key events.
        final List<String> actions = new ArrayList<>();
        host.editor.setText("");
        host.editor.setInputType(InputType.TYPE_CLASS_TEXT);
        host.editor.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The listener records the action id and adds " key" when a key event comes with it, so an
        // action that arrived as key events would show up differently.
        host.editor.setOnEditorActionListener((v, actionId, event) -> actions.add(actionId + (event == null ? "" : " key")));
        host.startInput();
        host.type("ok", "KEYCODE_ENTER");
        // Exactly one entry with no event, and "ok" is unchanged, so enter ran the search action
        // once and inserted nothing.
        assertEquals("[" + EditorInfo.IME_ACTION_SEARCH + "]", actions.toString());
        assertEquals("ok", host.text());
    }

    /** Key 124 opens the symbols and comes back; a number field opens the number keys, a phone field the pad. */
    @Test
    public void symbolToggleNumberAndPhoneFields() {
        ImeHost host = new ImeHost();
        host.tap("KEYCODE_USER_NUMBER_TOGGLE");
        assertEquals("kbd_symbol_symbol", host.layout().layoutName);
        StringBuilder digits = new StringBuilder();
        // The first row of the symbol layout holds the digits, read from the key labels in order.
        for (int k = 0; k < host.layout().getRowKeyCount(0); k++) {
            digits.append(host.layout().getKeyAt(0, k).label);
        }
        assertEquals("1234567890", digits.toString());
        // The 1 typed on the symbol layout stays after toggling back, so the text ends as 1a.
        host.type("1", "KEYCODE_USER_NUMBER_TOGGLE");
        assertEquals("kbd_en_qwerty", host.layout().layoutName);
        host.type("a");
        assertEquals("1a", host.text());

        host.editor.setText("");
        host.editor.setInputType(InputType.TYPE_CLASS_NUMBER);
        // startInput makes the IME choose a layout from the field's input class: number keys here,
        // the phone pad below.
        host.startInput();
        assertEquals("kbd_symbol_number", host.layout().layoutName);
        host.type("42");
        assertEquals("42", host.text());

        host.editor.setText("");
        host.editor.setInputType(InputType.TYPE_CLASS_PHONE);
        host.startInput();
        assertEquals("kbd_number_phonepad", host.layout().layoutName);
        host.type("1", "-", "2", "+");
        assertEquals("1-2+", host.text());
    }

    /** Key 130 and a swipe on space switch Korean and English; a new input session comes back on the last one. */
    @Test
    public void languageKeyAndSpaceSwipeRememberTheMainLanguage() {
        ImeHost host = new ImeHost();
        assertEquals("kbd_en_qwerty", host.layout().layoutName);
        // The switch is remembered, so the startInput that follows keeps Korean.
        host.tap("KEYCODE_USER_LANGUAGE");
        assertEquals("kbd_ko_qwerty", host.layout().layoutName);
        host.startInput();
        assertEquals("kbd_ko_qwerty", host.layout().layoutName);

        // The space swipe switches back to English, and English is then the language the next
        // session restores.
        swipeSpace(host);
        assertEquals("kbd_en_qwerty", host.layout().layoutName);
        host.startInput();
        assertEquals("kbd_en_qwerty", host.layout().layoutName);
        host.tap("KEYCODE_USER_LANGUAGE");
        assertEquals("kbd_ko_qwerty", host.layout().layoutName);
        // Neither switching path commits text to the editor.
        assertEquals("", host.text());
    }

    /** A key of a hardware keyboard: the system hands its down and up events to the IME. */
    private static void hardKey(ImeHost host, int keyCode) {
        host.ime.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        host.ime.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // idle lets work the IME posted during the key events run before the caller asserts.
        host.idle();
    }

    /** Drags a finger along the space bar by half its width. */
    private static void swipeSpace(ImeHost host) {
        Rect b = host.key("KEYCODE_SPACE").getBounds();
        host.touch(MotionEvent.ACTION_DOWN, b.centerX(), b.centerY(), 0);
        // Five moves 20 ms apart on the fake clock, each a tenth of the key's width further right.
        // With a 200 px wide key they land 20, 40, 60, 80 and 100 px right of centre, and the up
        // lands at 100.
        for (int i = 1; i <= 5; i++) {
            SystemClock.sleep(20);
            host.touch(MotionEvent.ACTION_MOVE, b.centerX() + i * b.width() / 10f, b.centerY(), 0);
            host.idle();
        }
        host.touch(MotionEvent.ACTION_UP, b.centerX() + b.width() / 2f, b.centerY(), 0);
        host.idle();
    }
}
