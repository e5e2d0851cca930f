/*
 * Acts as a stateless phone pad: digit keys produce their digit and letter keys from A onward
 * produce fixed punctuation, each emitted as the inherited result's text. A key that maps to 0 is
 * refused in onKeyPress and yields null in handleKey.
 */
package com.ralnelia.gkbd.automata;

import android.view.KeyEvent;

import com.ralnelia.gkbd.key.KeyDefinition;

public class TSPhonePadAutomata extends TSAutomata {
    @Override
    public boolean onKeyPress(KeyDefinition key, boolean longpress) {
        char ch = keyCodeToChar(key.keyCode);
        return (ch != 0);
    }
    
    @Override
    public InputState handleKey(KeyDefinition key, boolean longpress) {
        char ch = keyCodeToChar(key.keyCode);
        if (ch == 0) {
            return null;
        }
        
        result.reset();
        result.setText(String.valueOf(ch));
        
        return result;
    }

    /**
     * The special string has 11 characters, so only A to K map: KEYCODE_A gives '+', KEYCODE_K
     * gives 'N', KEYCODE_L gives 0, and KEYCODE_5 gives '5'.
     */
    protected char keyCodeToChar(int keyCode) {
        char ch = 0;
        String special = "+-./*#,;()N";
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            ch = (char)(keyCode - KeyEvent.KEYCODE_0 + '0');
        }
        else if (keyCode >= KeyEvent.KEYCODE_A && keyCode < KeyEvent.KEYCODE_A + special.length()) {
            ch = special.charAt(keyCode - KeyEvent.KEYCODE_A);
        }
        return ch;
    }

    @Override
    public void setActive(boolean paramBoolean) { }
}
