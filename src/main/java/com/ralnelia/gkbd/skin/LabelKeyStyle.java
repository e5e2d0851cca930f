/*
 * Holds the label key's padding, normal and over text colors, images and long-press text colors,
 * built from JSON and optionally layered over a parent through copyOf and apply. The copied flag
 * set by copyOf changes how apply treats a missing or unparsable over color, so an inherited over
 * color survives.
 */
package com.ralnelia.gkbd.skin;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.util.DimenUtils;
import com.ralnelia.gkbd.util.JsonLoader;
import com.ralnelia.gkbd.util.ResourceResolver;

import org.json.JSONObject;

public class LabelKeyStyle
{
	public RectF padding = null; // optional
	public int textColor = Color.BLACK; // optional
	public int overTextColor = Color.BLACK; // optional
	public Drawable normalImage = null; // optional
	public Drawable overImage = null; // optional

	// 長押し用
	public int longTextColor = Color.BLACK; // optional
	public int longOverTextColor = Color.BLACK; // optional
	
	private boolean copied = false;

	public static LabelKeyStyle copyOf(LabelKeyStyle parent)
	{
		LabelKeyStyle child = new LabelKeyStyle();

		child.padding = parent.padding;
		child.textColor = parent.textColor;
		child.overTextColor = parent.overTextColor;
		child.normalImage = parent.normalImage;
		child.overImage = parent.overImage;

		// 長押し用
		child.longTextColor = parent.longTextColor;
		child.longOverTextColor = parent.longOverTextColor;
		
		child.copied = true;
		return child;
	}

	public LabelKeyStyle()
	{
	}

	public LabelKeyStyle(ResourceResolver rr, JSONObject def)
	{
		this();
		apply(rr, def);
	}

	public void apply(ResourceResolver rr, JSONObject def)
	{
		// padding
		JSONObject padding = JsonLoader.getJsonObject(def, "padding");
		if (padding != null)
		{
			this.padding = new RectF(0f, 0f, 0f, 0f);

			String paddingLeft = JsonLoader.getString(padding, "left", "0dp");
			String paddingRight = JsonLoader.getString(padding, "right", "0dp");
			String paddingTop = JsonLoader.getString(padding, "top", "0dp");
			String paddingBottom = JsonLoader.getString(padding, "bottom", "0dp");

			this.padding.left = DimenUtils.stringToPixels(paddingLeft);
			this.padding.right = DimenUtils.stringToPixels(paddingRight);
			this.padding.top = DimenUtils.stringToPixels(paddingTop);
			this.padding.bottom = DimenUtils.stringToPixels(paddingBottom);
		}

		// txt_color(단일 색일 경우 모두 정의)
		String textColorStr = JsonLoader.getString(def, "txt_color", null);
		// A txt_color string such as "#FF0000" (longer than two characters and starting with '#')
		// sets both the normal and over colors; any other value is read as an object with normal
		// and over keys.
		if (textColorStr != null && textColorStr.length() > 2 && textColorStr.charAt(0) == '#') {
			this.textColor = rr.parseColor(textColorStr, textColor);
			this.overTextColor = this.textColor;
		}
		else {
		// text
		JSONObject textColors = JsonLoader.getJsonObject(def, "txt_color");
		if (textColors != null)
		{
			String normalTextColor = JsonLoader.getString(textColors, "normal", null);
			String overTextColor = JsonLoader.getString(textColors, "over", null);

			// A missing or unparsable normal color keeps the current one, either black or
			// inherited.
			this.textColor = rr.parseColor(normalTextColor, this.textColor);

			if (overTextColor != null)
			{
				// With copied set, a bad over value keeps the parent's over color; otherwise it
				// falls back to the new normal color.
				if (copied == true) {
					this.overTextColor = rr.parseColor(overTextColor, this.overTextColor);
				}
				else {
					this.overTextColor = rr.parseColor(overTextColor, this.textColor);
				}
			}
			else {
				// Without an over key, a style that was not copied makes over follow normal, while
				// a copied one keeps the inherited over color.
				if (copied == false)
				this.overTextColor = textColor;
			}
		}
		}

		// image
		JSONObject imageObj = JsonLoader.getJsonObject(def, "image");
		if (imageObj != null)
		{
			String normalImageKey = JsonLoader.getString(imageObj, "normal", null);
			String overImageKey = JsonLoader.getString(imageObj, "over", null);

			if (normalImageKey != null)
			{
				// A failed lookup keeps the current drawable, so a copied style keeps its parent's
				// image.
				this.normalImage = rr.getDrawableByName(normalImageKey, this.normalImage);
			}

			if (overImageKey != null)
			{
				this.overImage = rr.getDrawableByName(overImageKey, this.overImage);
			}

			if (overImage == null)
			{
				this.overImage = this.normalImage;
			}
		}
		
		// 長押し用
		JSONObject longTextColors = JsonLoader.getJsonObject(def, "long_txt_color");
		if (longTextColors != null)
		{
			String normalTextColor = JsonLoader.getString(longTextColors, "normal", null);
			String overTextColor = JsonLoader.getString(longTextColors, "over", null);

			// Long-press colors are not inherited: a missing or unparsable normal color resets to
			// black, and over starts equal to it.
			this.longTextColor = rr.parseColor(normalTextColor, Color.BLACK);
			this.longOverTextColor = this.longTextColor; 

			if (overTextColor != null)
			{
				this.longOverTextColor = rr.parseColor(overTextColor, 0);
				
				// An over color equal to 0, including the default 0 passed for a failed parse, is
				// replaced by the long-press normal color.
				if (this.longOverTextColor == 0)
					this.longOverTextColor = this.longTextColor; 
			}
		}
		
	}
}
