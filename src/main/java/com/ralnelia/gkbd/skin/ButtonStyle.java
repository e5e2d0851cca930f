/*
 * Loads up to three button drawables, named by the "normal", "over" and "more" keys of a JSON
 * definition, with slot 0 serving as the fallback image.
 */
package com.ralnelia.gkbd.skin;

import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.util.JsonLoader;
import com.ralnelia.gkbd.util.ResourceResolver;

import org.json.JSONObject;

public class ButtonStyle
{
	public Drawable[] images;

	public ButtonStyle(ResourceResolver rr, JSONObject def)
	{
		images = new Drawable[3];

		String[] names = new String[3];
		names[0] = JsonLoader.getString(def, "normal", null);
		names[1] = JsonLoader.getString(def, "over", null);
		names[2] = JsonLoader.getString(def, "more", null);

		for (int i = 0; i < 3; ++i)
		{
			images[i] = rr.getDrawableByName(names[i], null);
		}
	}
	
	public Drawable getNormalImage() {
		return getImage(0);
	}
	public Drawable getOverImage() {
		return getImage(1);
	}
	/**
	 * An out-of-range index or an empty slot falls back to the normal image, which may itself be
	 * null.
	 */
	protected Drawable getImage(int index) {
		Drawable image = null;
		try {
			image = images[index];
		} catch(Exception e) {}
		if ( image == null ) {
			index = 0;
			return images[index];
		}
		return image;
	}	
}
