/*
 * Reads the candidate bar's colors, divider and fills from a JSON definition and fills every gap
 * with a default, so only selectBackground and divider can end up null.
 */
package com.ralnelia.gkbd.skin;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.util.JsonLoader;
import com.ralnelia.gkbd.util.ResourceResolver;

import org.json.JSONObject;

public class CandidateStyle
{
	public int normalColor;
	public int recommendColor;
	public int otherColor;
	public int selectColor;

	public Fill selectBackground; // optional
	public Drawable divider; // optional
	public Fill background;

	public CandidateStyle(ResourceResolver rr, JSONObject def)
	{
		String normalColorStr = JsonLoader.getString(def, "color_normal", null);
		// The recommend, other and select strings default to the normal string; a string that
		// fails to parse falls back to normalColor, which itself falls back to black.
		String recommendColorStr = JsonLoader.getString(def, "color_recommend", normalColorStr);
		String otherColorStr = JsonLoader.getString(def, "color_other", normalColorStr);
		String selectColorStr = JsonLoader.getString(def, "color_select", normalColorStr);

		String dividerName = JsonLoader.getString(def, "divider", null);

		this.normalColor = rr.parseColor(normalColorStr, Color.BLACK);
		this.recommendColor = rr.parseColor(recommendColorStr, this.normalColor);
		this.otherColor = rr.parseColor(otherColorStr, this.normalColor);
		this.selectColor = rr.parseColor(selectColorStr, this.normalColor);

		this.divider = rr.getDrawableByName(dividerName, null);

		try
		{
			JSONObject sel_background = def.getJSONObject("sel_background");
			this.selectBackground = new Fill(rr, sel_background);
		}
		catch (Exception e)
		{
			this.selectBackground = null;
			e.printStackTrace();
		}

		// The key is "Background" with a capital B; when it is missing, a solid fill of a fixed
		// color is used instead of null.
		try
		{
			JSONObject background = def.getJSONObject("Background");
			this.background = new Fill(rr, background);
		}
		catch (Exception e)
		{
			this.background = new Fill(0xff545961);
		}
	}
}
