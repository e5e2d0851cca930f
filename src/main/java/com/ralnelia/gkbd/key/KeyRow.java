package com.ralnelia.gkbd.key;

import android.graphics.Rect;

import com.ralnelia.gkbd.util.RectUtils;

/**
 * Row of Keyboard
 * - store key list
 * - key layouting 
 */
public class KeyRow {
	
	/**
	 * copy row
	 */
	public static KeyRow copy(KeyRow old) {
		// The row is a new object, but each key is copied separately so edits to the copy leave
		// the old row untouched.
		KeyRow result = new KeyRow();
		
		result.flags = old.flags;
		result.rowIndex = old.rowIndex;
		result.leftPercent = old.leftPercent;
		result.rightPercent = old.rightPercent;
		result.portraitWidth = old.portraitWidth;
		result.landscapeWidth = old.landscapeWidth;
		for(int i = 0, count = old.keys.length; i < count; i++) {
			if( old.keys[i] != null ) {
				result.keys[i] = KeyDefinition.copy(old.keys[i]);
			}
		}
		result.keyCount = old.keyCount;
		return result;
	}
	
	// handling modes
	private int flags;
	public boolean hasFlag(int modeFlag)
	{
		// True if the row shows in any of the given modes; a row with no mode list shows in all of
		// them.
		return ( (modeFlag & flags) != 0 );
	}
	
	// bounds
	private Rect bounds;
	public Rect getBounds() {
		return bounds;
	}
	
	// padding
	public float leftPercent;
	public float rightPercent;
	
	// row index
	private int rowIndex = -1;
	
	// key list
	private KeyDefinition[] keys = new KeyDefinition[15];
	private int keyCount = 0;
	
	// key width
	private float portraitWidth;
	private float landscapeWidth;
	
	/**
	 * constructor
	 */
	public KeyRow() {
		this.setFlags(null);
	}
	
	/**
	 * set handle mode
	 */
	public void setFlags(String modes) {
		this.flags = ImeModes.parseModes(modes);
	}
	
	/**
	 * boundary calculation for each key
	 */
	public void layout(int rowIndex, Rect r, int horGap) {
		bounds = RectUtils.copyRect(r, bounds);
		this.rowIndex = rowIndex;
		
		int totalWidth = r.width();
		int startX = r.left;
		int numKeys = this.keyCount;
		
		// padding
		float paddingLeft = (((float)totalWidth) * leftPercent) / 100.0f;
		float paddingRight = (((float)totalWidth) * rightPercent) / 100.0f;
		startX += paddingLeft;
		totalWidth -= (paddingLeft + paddingRight);
		// Gaps lie only between keys, e.g. 10 keys with horGap 4 take 36 px.
		totalWidth -= (numKeys - 1) * horGap;
		
		// compute available width
		int[] widths = new int[numKeys];
		float[] weights = new float[numKeys];
		for (int index = 0; index < numKeys; index++) {
			widths[index] = 0;
			// Each key's share of the width is proportional to its widthRatio.
			weights[index] = keys[index].widthRatio;
		}
		RectUtils.distributeByWeight(totalWidth, weights, widths);
		
		// place each key in the row
		for (int index = 0; index < numKeys; index++) {
			KeyDefinition key = keys[index];
			// Stores the row index and the position within the row in these key fields.
			key.layoutWeight = this.rowIndex;
			key.spanCount = index;
			key.setBounds(startX, r.top,
					startX + (int) widths[index], r.bottom);
			// Each key starts after the previous one plus one gap; padding is counted only at the
			// row's ends.
			startX += widths[index] + horGap;
		}
	}
	
	/**
	 * set landscape mode for every key
	 */
	public void setLandscape(boolean isLand) {
		for(int i = 0, count = this.keyCount; i < count; i++) {
			keys[i].setVoiceLongKey(isLand);
		}
	}
	
	/**
	 * get total key count
	 */
	public int getKeyCount() {
		return this.keyCount;
	}
	
	/**
	 * get single key by index
	 */
	public KeyDefinition getKey(int index) {
		if( index < 0 || index >= this.keyCount ) {
			return null;
		} else {
			return keys[index];
		}
	}
	
	/**
	 * add new key to row
	 */
	public void addKey(KeyDefinition key) {
		keys[keyCount++] = key;
	}
	
	/**
	 * get row width
	 */
	public float getWidth(boolean isLandscape) {
		return isLandscape ? this.landscapeWidth : this.portraitWidth;
	}
	
	/**
	 * set row width
	 */
	public void setWidth(float newWidth, boolean isLandscape) {
		if( isLandscape == true ) {
			this.landscapeWidth = newWidth;
		} else {
			this.portraitWidth = newWidth;
		}
	}
}
