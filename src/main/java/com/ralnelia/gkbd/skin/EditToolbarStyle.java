/*
 * Builds the edit toolbar's text colors and five required button styles from JSON; a missing
 * button object throws JSONException out of the constructor.
 */
package com.ralnelia.gkbd.skin;

import com.ralnelia.gkbd.util.JsonLoader;
import com.ralnelia.gkbd.util.ResourceResolver;

import org.json.JSONException;
import org.json.JSONObject;

public class EditToolbarStyle
{
	public ButtonStyle selectAllButton;
	public ButtonStyle selectButton;
	public ButtonStyle copyButton;
	public ButtonStyle cutButton;
	public ButtonStyle pasteButton;

	public int textColor;
	public int overTextColor;
	
	public EditToolbarStyle(ResourceResolver rr, JSONObject def) throws JSONException
	{
		JSONObject textColors = JsonLoader.getJsonObject(def, "txt_color");
		if (textColors != null)
		{
			String normalTextColor = JsonLoader.getString(textColors, "normal", null);
			String overTextColor = JsonLoader.getString(textColors, "over", null);
			// textColor is still 0 at this point, so a missing or unparsable normal color leaves
			// it at 0.
			this.textColor = rr.parseColor(normalTextColor, this.textColor);

			// Without an over color the over text uses the normal text color, and a failed parse
			// falls back to that color as well.
			if(overTextColor != null){
				this.overTextColor = rr.parseColor(overTextColor, this.textColor );
			}else{
				this.overTextColor = textColor;
			}

		}
		
		this.copyButton = new ButtonStyle(rr, def.getJSONObject("btn_copy"));
		this.cutButton = new ButtonStyle(rr, def.getJSONObject("btn_cut"));
		this.selectButton = new ButtonStyle(rr, def.getJSONObject("btn_select"));
		this.pasteButton = new ButtonStyle(rr, def.getJSONObject("btn_paste"));
		this.selectAllButton = new ButtonStyle(rr, def.getJSONObject("btn_select_all"));
	}
}
