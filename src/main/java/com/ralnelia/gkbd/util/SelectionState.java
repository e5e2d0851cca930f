/*
 * One shared holder for the last reported selection and candidate positions, each kept as a Point
 * with x as the start and y as the end. setSelection overwrites all three at once, hasRange
 * reports a non-empty new selection, and toString prints them for logging.
 */
package com.ralnelia.gkbd.util;

import android.graphics.Point;

public class SelectionState {
	private static SelectionState instance = null;
	
	
	public Point oldSelection = new Point();
	public Point newSelection = new Point();
	public Point candidate = new Point();
	
	
	public static SelectionState getInstance() {
		if ( instance == null ) {
			instance = new SelectionState();
		}
		return instance;
	}
	
	private SelectionState() {
	}
	
	public void setSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
		this.oldSelection.set(oldSelStart, oldSelEnd);
		this.newSelection.set(newSelStart, newSelEnd);
		this.candidate.set(candidatesStart, candidatesEnd);
	}
			
	/**
	 * Example: a new selection of (4,4) is a plain cursor, so this returns false, while (4,7)
	 * returns true.
	 */
	public boolean hasRange() {
		return newSelection.x != newSelection.y;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("NewSel:(" + newSelection.x + "," + newSelection.y + ")");
		sb.append(",OldSel:(" + oldSelection.x + "," + oldSelection.y + ")");
		sb.append(",Candi:(" + candidate.x + "," + candidate.y + ")");
		return sb.toString();
		
	}

}
