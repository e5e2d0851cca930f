/*
 * Describes a background as either a drawable or a solid color and paints it into a rectangle,
 * preferring the image when both are set.
 */
package com.ralnelia.gkbd.skin;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.JsonLoader;
import com.ralnelia.gkbd.util.ResourceResolver;

import org.json.JSONObject;

public class Fill
{
	public int color;
	public Drawable image;

	public Fill(int basicColor)
	{
		this.color = basicColor;
		this.image = null;
	}

	public Fill(ResourceResolver rr, JSONObject def)
	{
		this.color = Color.BLACK;
		this.image = null;

		String imageName = JsonLoader.getString(def, "image", null);
		String colorName = JsonLoader.getString(def, "color", null);

		// This overwrites the black set above: a missing or unparsable color becomes 0, and
		// drawInRect treats 0 as nothing to draw.
		color = rr.parseColor(colorName, 0);
		image = rr.getDrawableByName(imageName, null);
	}

	public void draw(Canvas c, Paint pt, Rect rt)
	{
		// Passes the rectangle's right and bottom edges in the width and height arguments.
		drawInRect(c, pt, (int)(rt.left), (int)(rt.top), (int)(rt.right), (int)(rt.bottom));
	}

	public void drawInRect(Canvas c, Paint pt, int x, int y, int width, int height)
	{
		if (c == null)
		{
			return;
		}

		if (image != null)
		{
			DrawUtils.drawDrawableAt(c, image, x, y, width, height);
		}
		else
		{
			if (color != 0)
			{
				pt.setColor(color);
				// Canvas.drawRect takes left, top, right and bottom, so width and height act as
				// the right and bottom edges here.
				c.drawRect(x, y, width, height, pt);
			}
		}
	}
}
