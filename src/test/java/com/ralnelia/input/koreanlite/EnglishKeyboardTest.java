/*
 * Checks that a default text field gets the English QWERTY layout and that tapping the keys
 * labelled h, e, l, l, o writes "hello" into the editor.
 */
package com.ralnelia.input.koreanlite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnglishKeyboardTest {
    @Test
    public void typesOnTheEnglishKeyboard() {
        ImeHost host = new ImeHost();
        assertEquals("kbd_en_qwerty", host.layout().layoutName);
        host.type("hello");
        assertEquals("hello", host.text());
    }
}
