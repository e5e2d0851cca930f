/*
 * Maps an editor's input type to a one-bit keyboard mode, and turns comma-separated mode names
 * into a bitmask of modes. The English-key modes sit four bits above their base modes, so
 * getInputMode reaches them by shifting. modeNames is ordered so that name index i stands for bit
 * 1 << i.
 */
package com.ralnelia.gkbd.key;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

public class ImeModes {

	/**
	 * Each mode is a single bit, and each _ENG value is its base value shifted left by 4; for
	 * example, URL 2 << 4 = 32.
	 */
	public static final int NORMAL = 1;
	public static final int URL = 2;
	public static final int WEBSEARCH = 4;
	public static final int EMAIL = 8;
	public static final int NORMAL_ENG = 16;
	public static final int URL_ENG = 32;
	public static final int WEBSEARCH_ENG = 64;
	public static final int EMAIL_ENG = 128;
	
	/**
	 * The order must follow the bit constants, because getModeBit returns 1 << index; "email" at
	 * index 3 gives 8, which is EMAIL.
	 */
	private static final String[] modeNames = new String[]{
		"normal",
		"url",
		"webentry",
		"email",
		"normal_engkey",
		"url_engkey",
		"webentry_engkey",
		"email_engkey",
	};
	
	/**
	 * detect mode from EditorInfo.inputType
	 */
	public static int getInputMode(EditorInfo info, boolean isEnglishKey) {
		int mode = 0;
		try {
			switch (info.inputType & InputType.TYPE_MASK_VARIATION) {
			case InputType.TYPE_TEXT_VARIATION_URI:
				mode = ImeModes.URL;
				break;
			case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
				mode = ImeModes.EMAIL;
				break;
			case InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT:
				mode = ImeModes.WEBSEARCH;
				break;
			case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
				mode = ImeModes.EMAIL;
				break;
			}
		} catch (Exception e) {
		}
		
		if( isEnglishKey ){
			if (mode != 0) {
				mode = mode << 4;
			}
		}
		if( mode == 0 )
		{
			mode = getDefaultMode(isEnglishKey);
		}
		return mode;
	}

	/**
	 * get mode bit from mode name
	 */
	private static int getModeBit(String modeName) {
		
		// find index
		int result = -1;
		for(int i = 0, count = modeNames.length; i < count; i++) {
			if( modeNames[i].equals(modeName) )
			{
				result = i;
				break;
			}
		}
		
		// shiffting value
		if( result < 0 ) {
			return 0;
		} else {
			return 1 << result;
		}
	}
	
	/**
	 * get mode bitmap from mode names
	 * (comma-seperated mode names, ex "normal,url,email")
	 */
	public static int parseModes(String modesString) {
		// A null or empty string yields 0x7FFFFFF, which covers all eight mode bits. Unknown names
		// add 0, so "url,foo" gives 2, and tokens are compared untrimmed.
		if( modesString == null || modesString.length() < 1 ) {
			return 0x7FFFFFF;
		} else {
			try {
				int bitFlags = 0;
				String[] tokens = modesString.split(",");
				for (String token : tokens) {
					bitFlags |= getModeBit(token);
				}
				return bitFlags;
			} catch (Exception ex) {
				return 0x7FFFFFF;
			}
		}
	}
	
	/**
	 * default Mode
	 */
	public static int getDefaultMode(boolean isEnglishKey)
	{
		int mode = NORMAL;
		if( isEnglishKey )
		{
			mode = NORMAL_ENG;
		}
		return mode;
	}
}
