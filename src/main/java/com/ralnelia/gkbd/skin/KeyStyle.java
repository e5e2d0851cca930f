/*
 * Holds a key's padding, text color and normal and over images, either built from a JSON node or
 * copied from a parent and then overridden field by field through apply.
 */
package com.ralnelia.gkbd.skin;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.util.DimenUtils;
import com.ralnelia.gkbd.util.JsonLoader;
import com.ralnelia.gkbd.util.ResourceResolver;

import org.json.JSONObject;

public class KeyStyle
{
	public RectF padding = null; // optional
	public int textColor = Color.BLACK; // optional
	public Drawable normalImage = null; // optional
	public Drawable overImage = null; // optional

	/**
	 * Copies references, so the child shares the parent's padding RectF and drawables; apply
	 * replaces padding with a new RectF instead of editing it, which leaves the parent unchanged.
	 */
	public static KeyStyle copyOf(KeyStyle parent)
	{
		KeyStyle child = new KeyStyle();

		child.padding = parent.padding;
		child.textColor = parent.textColor;
		child.normalImage = parent.normalImage;
		child.overImage = parent.overImage;

		return child;
	}

	public KeyStyle()
	{
	}

	public KeyStyle(ResourceResolver rr, JSONObject def)
	{
		this();
		apply(rr, def);
	}

	/**
	 * Only keys present in def change a field, so values inherited through copyOf survive; when
	 * padding is given, any side left out becomes 0dp.
	 */
	public void apply(ResourceResolver rr, JSONObject def)
	{
		// padding
		JSONObject padding = JsonLoader.getJsonObject(def, "padding");
		if (padding != null)
		{
			this.padding = new RectF(0f, 0f, 0f, 0f);

			String paddingLeft = JsonLoader.getString(padding, "left", "0dp");
			this.padding.left = DimenUtils.stringToPixels(paddingLeft);

			String paddingRight = JsonLoader.getString(padding, "right", "0dp");
			this.padding.right = DimenUtils.stringToPixels(paddingRight);

			String paddingTop = JsonLoader.getString(padding, "top", "0dp");
			this.padding.top = DimenUtils.stringToPixels(paddingTop);

			String paddingBottom = JsonLoader.getString(padding, "bottom", "0dp");
			this.padding.bottom = DimenUtils.stringToPixels(paddingBottom);
		}

		// text
		String textColorStr = JsonLoader.getString(def, "txt_color", null);
		if (textColorStr != null)
		{
			// An unparsable color keeps the current value, which may be inherited.
			this.textColor = rr.parseColor(textColorStr, textColor);
		}

		// image
		JSONObject imageObj = JsonLoader.getJsonObject(def, "image");
		if (imageObj != null)
		{
			String normalImageKey = JsonLoader.getString(imageObj, "normal", null);
			// The over image is read from the "more" key.
			String overImageKey = JsonLoader.getString(imageObj, "more", null);

			if (normalImageKey != null)
			{
				this.normalImage = rr.getDrawableByName(normalImageKey, null);
			}

			if (overImageKey != null)
			{
				this.overImage = rr.getDrawableByName(overImageKey, null);
			}

			// When the image node yields no over image, the normal image is reused for it; an over
			// image inherited from the parent is kept.
			if (overImage == null)
			{
				this.overImage = this.normalImage;
			}
		}
	}
}
