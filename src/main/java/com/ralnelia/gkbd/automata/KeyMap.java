/*
 * Tracks held and locked state for key codes in two static 256-entry tables and turns key codes
 * into text. mapKeyCode narrows raw Android key events to a fixed set of codes, remapping some
 * unknown keys by scan code and returning -1 for the rest. keyToText takes the character for a key
 * code from TSKeyCode and applies the current shift locks and the lock on key 134 to choose its
 * case or shifted symbol. isEmptyKey and isLayoutToggle classify the mapped codes.
 */
package com.ralnelia.gkbd.automata;

import android.view.KeyEvent;

import com.ralnelia.gkbd.key.TSKeyCode;

public class KeyMap {
	private static boolean lockedKeys[] = new boolean[256];
	private static boolean heldKeys[] = new boolean[256];
	
	/**
	 * An index outside 0–255 throws inside the try and is reported as not held rather than
	 * failing.
	 */
	public static boolean isHeld(int keyCode) {
		try {
			return heldKeys[keyCode];
		} catch(Exception ex){}
		return false;
	}
	
	public static boolean isLocked(int keyCode) {
		try {
			return lockedKeys[keyCode];
		} catch(Exception ex){}
		return false;
	}
	
	/**
	 * Only the locked state of either shift key counts here; a shift that is merely held does not.
	 */
	public static boolean isModifierDown() {
		if(isLocked(KeyEvent.KEYCODE_SHIFT_LEFT))
			return true;
			
		if(isLocked(KeyEvent.KEYCODE_SHIFT_RIGHT))
			return true;
			
		return false;
	}
	
	public static void setHeld(int keyCode, boolean on) {
		try {
			heldKeys[keyCode] = on;
		} catch(Exception ex){}		
	}
	
	/**
	 * Key 134 is a toggle: its held flag is cleared, a call with on false flips its lock, and a
	 * call with on true leaves the lock unchanged. Every other key simply takes the given value.
	 */
	public static void setLocked(int keyCode, boolean on) {
		boolean save = lockedKeys[keyCode];			
		
		if(isSwitchKey(keyCode)) {
			heldKeys[keyCode] = false;
			if(!on)
				lockedKeys[keyCode] = !save;
		} else {
			lockedKeys[keyCode] = on;
		}
	}
	
	/**
	 * Letters are first folded to lower case. Shift alone or key 134's lock alone gives upper
	 * case, and both together cancel. For example 'a' with shift locked gives "A", but with key
	 * 134 also locked gives "a". Non-letters only follow shift, so '1' becomes "!". A zero
	 * character gives null.
	 */
	public static String keyToText(int keyCode) {
		boolean shifted = isModifierDown();
		boolean alphaLock = isLocked(134);
					
		int ch = TSKeyCode.charOfKeyCode(keyCode) & 0xFF;

		if(ch == 0)
			return null;
		
		if(ch >= 'A' && ch <= 'Z') {
			ch -= 'A';
			ch += 'a';
		}
		
		boolean isAlpha = (ch >= 'a' && ch <= 'z');
		
		boolean toUpper = false;
		
		if(isAlpha) {
			if(alphaLock) {
				toUpper = true;
				if(shifted)
					toUpper = false;
			} else {
				if(shifted)
					toUpper = true;
			}
		} else {
			toUpper = shifted;
		}
		
		if(toUpper) {
			if(isAlpha) {
				ch -= 'a';
				ch += 'A';
			} else {
				ch = toShiftedChar((char)ch) & 0xFF;
			}
		}
		
		return String.valueOf((char)ch);
	}
	
	/**
	 * Each character in the first string maps to the character at the same index in the second,
	 * for example '1' to '!' and '/' to '?'; any other character is returned unchanged.
	 */
	private static char toShiftedChar(char ch) {
		String normal = "`1234567890-=[]\\;',./";
		String special = "~!@#$%^&*()_+{}|:\"<>?";	
		
		int idx;
		
		idx = normal.indexOf(ch);		
		
		if(idx >= 0) {
			return special.charAt(idx);
		} else {
			return ch;
		}
	}
	
	/**
	 * Codes 0–127 pass through only if they are digits, letters, the four arrow keys or one of the
	 * listed keys. Code 211 passes as 58 only with scan code 122. Everything else returns -1.
	 */
	public static int mapKeyCode(int keyCode, int scanCode) {
		// keys reported without a key code are mapped by their scan code
		if(keyCode == KeyEvent.KEYCODE_UNKNOWN) {
			switch(scanCode) {
			case 29:
				return 131;
			case 41:
				return 133;
			case 58:
				return 134;
			case 97:
				return 132;
			case 122:
				return 58;
			case 123:
				return 126;
			}
			
			return -1;
		}
		
		if(keyCode >= 0 && keyCode < 128) {
			if((keyCode >= KeyEvent.KEYCODE_0 &&
				keyCode <= KeyEvent.KEYCODE_9) ||
				(keyCode >= KeyEvent.KEYCODE_A &&
				 keyCode <= KeyEvent.KEYCODE_Z) ||
				(keyCode >= KeyEvent.KEYCODE_DPAD_UP && 
				 keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT)) {
				return keyCode;
			} else {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK :
				case KeyEvent.KEYCODE_COMMA :
				case KeyEvent.KEYCODE_PERIOD :
				case KeyEvent.KEYCODE_ALT_LEFT:
				case KeyEvent.KEYCODE_SHIFT_LEFT:
				case KeyEvent.KEYCODE_SHIFT_RIGHT:
				case KeyEvent.KEYCODE_TAB :
				case KeyEvent.KEYCODE_SPACE :
				case KeyEvent.KEYCODE_ENTER :
				case KeyEvent.KEYCODE_DEL :
				case KeyEvent.KEYCODE_MINUS :
				case KeyEvent.KEYCODE_EQUALS :
				case KeyEvent.KEYCODE_LEFT_BRACKET :
				case KeyEvent.KEYCODE_RIGHT_BRACKET :
				case KeyEvent.KEYCODE_BACKSLASH :
				case KeyEvent.KEYCODE_SEMICOLON :
				case KeyEvent.KEYCODE_APOSTROPHE :
				case KeyEvent.KEYCODE_SLASH :
					return keyCode;
				}
			}
		} else if(scanCode == 122 && keyCode == 211) {
			return 58;
		}		
		
		return -1;		
	}
	
	/**
	 * Negative results from mapKeyCode, KEYCODE_UNKNOWN and code 80 all count as empty.
	 */
	public static boolean isEmptyKey(int keyCode) {
		if(keyCode < 0)
			return true;
		
		if(keyCode == KeyEvent.KEYCODE_UNKNOWN ||
		   keyCode == 80)
			return true;
			
		return false;
	}
	
	/**
	 * Either shift key or key 134 counts as a layout toggle.
	 */
	public static boolean isLayoutToggle(int keyCode) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
		case 134:
			return true;
		}
					
		return false;
	}
	
	private static boolean isSwitchKey(int keyCode) {
		if(keyCode == 134)
			return true;
		return false;
	}
}
