/*
 * Computes keyboard heights from the screen size and a size index (0 to 9 interpolates between a
 * smallest and a largest height), then splits the result into a top strip and a key area. The
 * static computeMetrics fills the shared ratio arrays once and writes its results into one static
 * array that it reuses. getTotalHeight returns the sum of both heights, while update caches its
 * inputs and fills three public Points for layout code.
 */
package com.ralnelia.gkbd.view;

import android.graphics.Point;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.util.DimenUtils;

public class KeyboardLayoutMetrics
{
	/**
	 * Inputs of the last update call; they start at 0, so a first update(0, 0, 0) returns early
	 * and leaves the Points at zero.
	 */
	private int lastIndex;
	private int lastWidth, lastHeight;

	public Point keyboardSize = new Point();
	public Point topSize = new Point();
	public Point paddingSize = new Point();

	// indexes into the ratio arrays: smallest and largest keyboard height
	private static final int cxIdx_Screen = 0;
	private static final int cxIdx_Large = 1;

	/**
	 * Reused by every call, so a caller must read both entries before the next computeMetrics call
	 * overwrites them.
	 */
	private static int[] sizeCache;
	/**
	 * Filled on the first call only, from that call's screen size; later calls reuse these pixel
	 * bounds even if the dimensions change.
	 */
	private static float[] landscapeRatios, portraitRatios;

	private static int[] computeMetrics(int index, int width, int height)
	{
		// cxScreen is the longer side and cyScreen the shorter, whatever the orientation.
		int cxScreen = (width > height) ? width : height;
		int cyScreen = (width > height) ? height : width;
		if (sizeCache == null)
		{
			sizeCache = new int[2];
		}
		if (landscapeRatios == null)
		{
			// init default
			landscapeRatios = new float[2];
			portraitRatios = new float[2];

			DisplayInfo di = DisplayInfo.getInstance();
			if (di != null && di.isTablet())
			{
				landscapeRatios[cxIdx_Screen] = 40.0f * cyScreen / 100.0f;
				landscapeRatios[cxIdx_Large] = 60.0f * cyScreen / 100.0f;
				portraitRatios[cxIdx_Screen] = 20.0f * cxScreen / 100.0f;
				portraitRatios[cxIdx_Large] = 50.0f * cxScreen / 100.0f;
			}
			else
			{
				landscapeRatios[cxIdx_Screen] = 40.0f * cyScreen / 100.0f;
				landscapeRatios[cxIdx_Large] = 60.0f * cyScreen / 100.0f;
				portraitRatios[cxIdx_Screen] = 28.0f * cxScreen / 100.0f;
				portraitRatios[cxIdx_Large] = 52.0f * cxScreen / 100.0f;
			}
		}

		int cy = 0;
		if (width > height) // Landscape mode
		{
			// Linear interpolation where index 0 gives 10% and index 9 gives 100% of the span.
			// Example for a phone at 1080x1920 portrait with index 4: bounds 537.6 and 998.4, so
			// cy = 537.6 + 460.8 * 0.5 = 768 and cyTop = 153.
			cy = (int) (landscapeRatios[cxIdx_Screen] + (landscapeRatios[cxIdx_Large] - landscapeRatios[cxIdx_Screen]) * ((index + 1) / 10.0f));
		}
		else // Portrait mode
		{
			cy = (int) (portraitRatios[cxIdx_Screen] + (portraitRatios[cxIdx_Large] - portraitRatios[cxIdx_Screen]) * ((index + 1) / 10.0f));
		}

		// The top strip is 20% of the key area. In landscape it is raised to at least 33dp.
		int cyTop = (int) (((float) cy) * 0.2f);
		if (width > height) // require at least 33dp
		{
			int cyMin = (int) DimenUtils.dpToPx(33);
			if (cyTop < cyMin)
				cyTop = cyMin;
		}
		sizeCache[0] = cyTop;
		sizeCache[1] = cy;
		return sizeCache;
	}

	public static int getTotalHeight(int index, int width, int height)
	{
		int[] sizes = computeMetrics(index, width, height);
		return sizes[0] + sizes[1];
	}

	public void update(int index, int width, int height)
	{
		if ((index == lastIndex) && (width == lastWidth) && (height == lastHeight))
		{
			return;
		}
		lastIndex = index;
		lastWidth = width;
		lastHeight = height;
		
		if (keyboardSize == null)
		{
			keyboardSize = new Point();
		}
		keyboardSize.x = lastWidth;
		
		int[] sizes = computeMetrics(index, width, height);
		
		keyboardSize.y = sizes[1];
		topSize.set(keyboardSize.x, sizes[0]);
		
		paddingSize.set(keyboardSize.x, keyboardSize.y);
		// The padding is one third of the width by the keyboard height.
		paddingSize.x /= 3;
	}
}
