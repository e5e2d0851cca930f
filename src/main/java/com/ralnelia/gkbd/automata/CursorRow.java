/*
 * Copies one database cursor row into fields, reading column 0 as input, 1 as output and 2 as
 * replacement.
 */
package com.ralnelia.gkbd.automata;

import android.database.Cursor;

public class CursorRow {
	public String replacement;
	public int input;
	public int output;
	
	public CursorRow(Cursor c) {
		input = c.getInt(0);
		output = c.getInt(1);
		replacement = c.getString(2);
	}
}
