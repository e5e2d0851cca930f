/*
 * Holds a snapshot of the text around the cursor: the text before and after it, the cursor as a
 * Point whose x and y are the two selection ends, a mode, and composingStart. copyFrom resets,
 * appends both texts and sets the cursor through setState, then setMode orders and clamps the ends
 * and derives composingStart from cursor.y and the before-text length. sameAs compares the cursor,
 * composingStart and both texts, but not mode.
 */
package com.ralnelia.gkbd.view.toolbar;

import android.graphics.Point;

import com.ralnelia.gkbd.util.RecycledStringBuilder;

public class ComposeState {
	public RecycledStringBuilder beforeText;
	public RecycledStringBuilder afterText;
	public Point cursor;
	public int composingStart;
	public int mode;	// 0=none
	
	public ComposeState() {
		beforeText = new RecycledStringBuilder();
		afterText = new RecycledStringBuilder();
		cursor = new Point(0, 0);
		composingStart = 0;
		mode = 0;
	}
	
	public void reset() {		
		// A state in mode 0 can still hold text (a selection read with no columns), so the text
		// is checked too.
		if (this.mode != 0 || beforeText.length() > 0 || afterText.length() > 0) {
			beforeText.clear();
			afterText.clear();
			composingStart = 0;
			cursor.set(0, 0);
			mode = 0;
		}
	}

	public void copyFrom(ComposeState other) {
		if (other == null) {
			reset();
			return;
		}
		setState(other.beforeText, other.afterText, other.cursor, other.mode);
	}

	/**
	 * Null or empty text is ignored, and composingStart is not updated until setMode runs.
	 */
	public void appendBefore(CharSequence text) {
		if (text != null && text.length() > 0) 
			beforeText.append(text);		
	}

	public void appendAfter(CharSequence text) {
		if (text != null && text.length() > 0) {
			afterText.append(text);
		}
	}

	public void setMode(int mode) {
		this.mode = mode;
    	// Example: cursor (12, 8) with a before-text of length 10 becomes x 8, y 12 and
    	// composingStart 2. Negative ends are clamped to 0.
    	int left = Math.min(cursor.x, cursor.y);
    	int right = Math.max(cursor.x, cursor.y);
		if (left < 0)
			left = 0;
		if (right < 0)
			right = 0;
		cursor.x = left;
		cursor.y = right;		
		composingStart = cursor.y - beforeText.length();
	}
	
	private void setState(CharSequence beforeText, CharSequence afterText, Point cursor, int mode) {
		reset();
        if (beforeText != null)
        	this.beforeText.append(beforeText);
        if (afterText != null)
        	this.afterText.append(afterText);
        this.cursor.set(cursor.x, cursor.y);
        setMode(mode);
	}

	/**
	 * A null other, or any exception during the comparison, counts as different.
	 */
	public boolean sameAs(ComposeState other) {
		if (other == null)
			return false;
		try {
			if (!this.cursor.equals(other.cursor))
				return false;
			if (this.composingStart != other.composingStart)
				return false;
			if (!this.beforeText.contentEquals(other.beforeText))
				return false;
			if (!this.afterText.contentEquals(other.afterText))
				return false;
		}
		catch (Exception ex) {
			return false;
		}
		return true;
	}
}
