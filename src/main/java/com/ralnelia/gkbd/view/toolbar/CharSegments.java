package com.ralnelia.gkbd.view.toolbar;

import com.ralnelia.gkbd.util.RecycledStringBuilder;

class CharSegments {
	public CharSegments() {		
	}

	public int length() {
		return text.length();
	}
	
	public char charAt(int index) {
		return text.charAt(index);
	}
	
	public void clear() {
		text.setLength(0);
		start = 0;
		selectionStart = 0;
		selectionEnd = 0;
	}
	
	/**
	 * Builds the segments, using the state information.
	 * @param state The gather compose state instance.
	 * @param maxLength The maximum number of characters to return.
	 * @param charWidth The width of one character cell.
	 */
	public void build(ComposeState state, int maxLength, int charWidth) {
		RecycledStringBuilder all = null;
		try {
			// Clearing first means that any early return leaves an empty segment set with start 0.
			clear();
			selectionStart = state.cursor.x - state.composingStart;
			selectionEnd = state.cursor.y - state.composingStart;
			int centerIndex = state.cursor.y - state.composingStart;
			int bl = state.beforeText.length();
			int al = state.afterText.length();			
			if (bl == 0 && al == 0)
				return;
			all = RecycledStringBuilder.obtain();
			if (bl > 0)
				all.append(state.beforeText);
			if (al > 0)
				all.append(state.afterText);
			// The window first ends at the cursor (centerIndex is cursor.y made relative to the
			// composing start), then slides right while more text lies on the left side than on
			// the right. E.g. with max 10, a cursor at 15 and 30 chars, it starts at [5,15) and
			// moves to [10,20).
			int left = centerIndex - maxLength;
			int right = centerIndex;
			if (left < 0) {
				left = 0;
				right = maxLength;				
			}
			int tl = all.length();
			if (right > tl)
				right = tl;
			float leftWidth = (centerIndex - left) * charWidth;
			float rightWidth = (right - centerIndex) * charWidth;
			// shift the window right until the cursor sits near its middle
			while (right < tl && leftWidth >= rightWidth) {
				leftWidth -= charWidth;
				rightWidth += charWidth;
				left++;
				right++;
			}
			// Near the end of the text the window can hold fewer than maxLength chars, so its left
			// edge is moved back to fill it, stopping at 0.
			if (left > 0) {
				left -= (maxLength - (right - left));
				if (left < 0)
					left = 0;
			}
			start = state.composingStart + left;
			// The selection is made relative to the window's first character.
			selectionStart -= left;
			selectionEnd -= left;
			text.append(all.subSequence(left, right));
		}
		catch (Exception ex) {			
			clear();
			// Rethrown after clearing, so the caller sees the failure and no partial segments stay
			// behind.
			throw ex;
		}
		finally {
			if (all != null)
				all.recycle();
		}		
	}

	private StringBuilder text = new StringBuilder();
	public int start;
	public int selectionStart;
	public int selectionEnd;

}
