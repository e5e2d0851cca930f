/*
 * Holds the state of one composition step: the last key, a mode, a string table, an index, a
 * pending flag and a reusable text buffer. reset() returns every field to its empty value, and the
 * constructor calls it so a new instance starts in that state.
 */
package com.ralnelia.gkbd.automata;

import com.ralnelia.gkbd.key.KeyLayout;
import com.ralnelia.gkbd.util.RecycledStringBuilder;

import java.util.Hashtable;

public class InputState {
	public KeyLayout lastKey;
	public int mode;
	public Hashtable<String, String> table;
	public int index;
	public boolean pending;
	private RecycledStringBuilder buffer;

	public InputState() {
		buffer = new RecycledStringBuilder();
		reset();
	}
	
	public void reset() {
		mode = 0;
		table = null;
		lastKey = null;
		index = 0;
		pending = false;
		buffer.clear();
	}
	
	/**
	 * Replaces the buffer contents; null or empty text leaves the buffer cleared. getText hands
	 * back the buffer object itself.
	 */
	public void setText(CharSequence text) {
		buffer.clear();
		if (text != null && text.length() > 0) {
			buffer.append(text);
		}
	}
	
	public int getLength() {
		return buffer.length();
	}
	
	public CharSequence getText() {
		return buffer;
	}
}
