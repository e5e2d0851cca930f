package com.ralnelia.gkbd.util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.ralnelia.gkbd.DisplayInfo;

/**
 * Point/Pixel/Sp 등 스크린 단위에서 사용하는 함수를 모듬.
 */
public class DimenUtils 
{
	private static DisplayMetrics metrics;
	
	/**
	 * 스트링을 parse해서 pixel 단위인 float 으로 변환한다.
	 */
	public static float stringToPixels(String value)
	{
		return dpToPx(parseFloatLoose(value));
	}
	
	
	public static float pxToSp(float pixelValue)
	{		
		// Metrics are taken once from the current DisplayInfo and cached; until one exists, values
		// pass through unscaled.
		if (metrics == null) {
			DisplayInfo display = DisplayInfo.getInstance();
			if (display != null) 
				metrics = display.displayMetrics;
		}
		if (metrics == null) return pixelValue;
			
		// 실제 값에 가장 근접한 sp 값을 찾는다. 범위는 0 ~ 120, 오차 : 0.3px .
		float lowerSp = 0;
		float upperSp = 120;
		while (true) {
			float sp = (lowerSp + upperSp) / 2;
			float value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
			if (Math.abs(value - pixelValue) < 0.3f || sp == lowerSp || sp == upperSp) 
				return sp;
			if (value < pixelValue) {
				lowerSp = sp;
			}
			else if (value > pixelValue) {
				upperSp = sp;
			}
		}
	}
	
	
	/**
	 * dp/dpi값을 pixel값으로 변경한다. 
	 * @param dpValue
	 */
	public static float dpToPx(float dpValue)
	{
		if (metrics == null) {
			DisplayInfo display = DisplayInfo.getInstance();
			if (display != null) 
				metrics = display.displayMetrics;
		}
		if (metrics == null) {
			return dpValue;
		}
		float pixelValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, metrics);
		return pixelValue;
	}


	/**
	 * 스트링을 Int 또는 Hex 값으로부터 int 값으로 바꾼다. 
	 */
	public static int parseIntOrHex(String intString)
	{
		// Hex parsing goes through long so "0xffffffff" fits and wraps to -1 as an int.
		intString = StringUtils.toLower(intString.trim());
		if (intString.startsWith("0x")) {
			return (int)Long.parseLong(intString.substring(2), 16);
		}
		return Integer.parseInt(intString);
	}

	/**
	 * 강제로 숫자만 모아서 Float 으로 리턴한다.
	 */
	public static float parseFloatLoose(String numberString)
	{
		final float DEFAULT_VALUE = 0.0f;
		
		if (numberString == null) 
			return 0.0f;

		int len = numberString.length();
		if (len < 1) return DEFAULT_VALUE; // 최소 입력이 없다면 0 으로 리턴.
		
		RecycledStringBuilder floatString = RecycledStringBuilder.obtain();
		int i = 0;
		// Every character other than digits, '.', '+' and '-' is dropped, so "12.5dp" gives 12.5,
		// but "1-2" reaches parseFloat as is and throws.
		for (i = 0; i < len; i++) {
			char ch = numberString.charAt(i);
			if (ch >= '0' && ch <= '9') {
				floatString.append(ch);
			}
			else if (ch == '.' || ch == '+' || ch == '-') {
				floatString.append(ch);
			}
		}
		float retValue = DEFAULT_VALUE;
		if (floatString.length() > 0) {
			retValue = Float.parseFloat(floatString.toString());
		}
		// The builder is only recycled when parseFloat does not throw.
		floatString.recycle();
		return retValue;
	}
	
}
