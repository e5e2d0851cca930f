package com.ralnelia.gkbd.util;

import android.graphics.Point;
import android.graphics.Rect;

public class RectUtils 
{
	/**
	 * src의 중심을 기준으로 가로/세로를 퍼센트 비율만큼 바꾼 rect를 destRect에 넣는다.
	 */
	public static void scaleAroundCenter(Rect src, int xScalePercentage, int yScalePercentage, Rect destRect)
	{
		int oldRectWidth = src.width();
		int oldRectHeight = src.height();
		
		// Integer math truncates toward zero; a width of 7 at 50% becomes 3.
		int newWidth = oldRectWidth * xScalePercentage / 100;
		int newHeight = oldRectHeight * yScalePercentage / 100;
		// Centering uses the sum of both edges, so 0..100 scaled to 50% gives newWidth 50 and left
		// (0+100-50)/2 = 25, right 75.
		destRect.left = (src.left + src.right - newWidth) / 2;
		destRect.top = (src.top + src.bottom - newHeight) / 2;
		destRect.right = destRect.left + newWidth;
		destRect.bottom = destRect.top + newHeight;
	}
	

	public static Rect copyRect(Rect src, Rect dest)
	{
		// A null source leaves dest untouched and returns it, which is null when both are null.
		if (src == null) {
			if (dest == null) 
				return null;
			return dest;
		}
		// When dest is null a new Rect is allocated, so callers must use the returned value rather
		// than the argument.
		if (dest == null) {
			dest = new Rect(src);
		}
		else {
			dest.set(src);
		}
		return dest;
	}
	
	/**
	 * 터치가 rect 안에 포함되는 판단.
	 */
	public static boolean containsPoint(Rect rect, int x, int y)
	{
		return (isInVerticalRange(rect, y) && isInHorizontalRange(rect, x));
	}
	
	/**
	 * 같은 y 띠 안에 포함되는지 판단한다. 
	 */
	public static boolean isInVerticalRange(Rect rect, int y)
	{
		if (rect == null) 
			return false;
		// Both edges are inclusive here, unlike Rect.contains, which excludes right and bottom.
		if (y < rect.top || y > rect.bottom) 
			return false;
		return true;
	}
	
	/**
	 * 같은 x 띠 안에 포함되는지 판단한다. 
	 */
	public static boolean isInHorizontalRange(Rect rect, int x)
	{
		if (rect == null) 
			return false;
		if (x < rect.left || x > rect.right) 
			return false;
		return true;
	}

	/**
	 * Rect의 center point 구하기.
	 */
	public static Point centerPoint(Rect rect)
	{
		Point p = new Point();
		// Integer division rounds toward zero, so the center of 0..5 is 2.
		p.x = (rect.left + rect.right) / 2;
		p.y = (rect.top + rect.bottom) / 2;
		return p;
	}
	
	/**
	 * 숫자를 비율에 따라 나눠준다. percentages 비율이 0이면 남은것을 모두 나눈다. 
	 * percentages가 null이면 모든 숫자를 나눈다.
	 */
	public static void distributeByWeight(int sumNum, float percentages[], int nums[])
	{
		// nums decides the length; a non-null percentages array must be at least as long.
		int len = nums.length;
		int sumLeft = sumNum;
		int countLeft = 0;
		
		if (percentages == null) {
			// 모든 숫자를 같다.
			percentages = new float[len];
			for (int i = 0; i < len; i++) {
				nums[i] = 0;
			}
			countLeft = len;
		}
		else {
			// 나중에 열마나 남는지 보고 나누기 위해 countLeft를 구한다.
			for (int i = 0; i < len; i++) {
				if (percentages[i] == 0) {
					countLeft++;
					nums[i] = 0;
				}
				else {
					// Each share is truncated, so with sumNum 10 and 33.3% each slot gets 3 and 1
					// goes to the zero-weight slots.
					nums[i] = (int)(sumNum * percentages[i] / 100);
					sumLeft -= nums[i];
				}
			}
		}
		
		// sumLeft 가 남아 있다면, 비율이 0 이면 남은것을 나눈다. 
		if (sumLeft > 0 && countLeft > 0) {
			int oneNum = sumLeft / countLeft;
			// The remainder goes one unit each to the first zero-weight slots; 10 over 3 slots
			// gives 4, 3, 3.
			int remainNum = sumLeft - oneNum * countLeft;
			for (int i = 0; i < len; i++) {
				if (percentages[i] == 0) {
					nums[i] = oneNum;
					if (remainNum > 0) {
						nums[i]++;
						remainNum--;
					}
				}
			}
		}
	}
}
