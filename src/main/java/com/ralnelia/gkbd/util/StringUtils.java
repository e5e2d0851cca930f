package com.ralnelia.gkbd.util;

/**
 * CharSequence(StringBuilder)를 사용할 수 있는 문자열 관련 유틸리티.
 */
public class StringUtils 
{
	private static StringUtils instance;
	
	public static String toUpper(CharSequence cs)
	{
		if (cs == null) return null;
		if (cs instanceof String) 
			return ((String)cs).toUpperCase();
		else 
			return cs.toString().toUpperCase();
	}
	
	public static String toLower(CharSequence cs)
	{
		if (cs == null) return null;
		if (cs instanceof String) 
			return ((String)cs).toLowerCase();
		else 
			return cs.toString().toLowerCase();
	}
	
	/**
	 * CharSequence를 char[]으로 복사. writableChars보다 길 경우 (null 포함)에 자른다. char[]은 null이면 안된다. 
	 * @return 복사한 길이
	 */
	public static int copyToCharArray(CharSequence cs, char[] writableChars)
	{
		int lenToCopy = 0;
		if (cs != null) {
			lenToCopy = cs.length();
		}
		
		// One slot is always kept for the 0 terminator, so a 5-char array holds at most 4 chars;
		// an empty array makes lenToCopy -1.
		if (lenToCopy >= writableChars.length) 
			lenToCopy = writableChars.length - 1;

		for (int i = 0; i < lenToCopy; i++) {
			writableChars[i] = cs.charAt(i);
		}
		writableChars[lenToCopy] = 0;
		return lenToCopy;
	}
	
	/**
	 * CharSequence에서 특정 문자(ch) 위치를 찾는다.
	 * @return index. 자리를 찾을 수 없으면 -1
	 */
	public static int indexOfChar(CharSequence cs, char ch, int start)
	{
		if (cs == null) 
			return -1;
		int len = cs.length();
		// A negative start makes charAt throw; a start at or past the length returns -1.
		for (int i = start; i < len; i++) {
			if (cs.charAt(i) == ch) {
				return i;
			}
		}
		return -1;
	}

	public static  boolean isEmpty(CharSequence cs){
		return (cs == null || cs.length() < 1);
	}
}
