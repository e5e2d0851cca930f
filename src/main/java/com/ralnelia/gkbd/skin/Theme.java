/*
 * Groups the top-level theme pieces read from JSON. The favorite and mode buttons are required and
 * throw JSONException, the divider is optional, and the three toolbar styles are built inside one
 * try block.
 */
package com.ralnelia.gkbd.skin;

import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.util.JsonLoader;
import com.ralnelia.gkbd.util.ResourceResolver;

import org.json.JSONException;
import org.json.JSONObject;

public class Theme
{
	public Drawable divider;

	public PopupStyle dragToolbar;
	public CandidateStyle dicToolbar;
	public EditToolbarStyle editToolbar;

	public ButtonStyle favoriteButton;
	public ButtonStyle modeButton;

	public Theme(ResourceResolver rr, JSONObject def) throws JSONException
	{
		favoriteButton = new ButtonStyle(rr, def.getJSONObject("btn_favorite"));
		modeButton = new ButtonStyle(rr, def.getJSONObject("btn_mode"));

		String dividerImg = JsonLoader.getString(def, "divider", null);
		divider = rr.getDrawableByName(dividerImg, null);
		
		// The toolbars are built in order, so a failure on the drag toolbar also leaves the
		// dictionary and edit toolbars null; errors are printed, not rethrown.
		try
		{
			dragToolbar = new PopupStyle(rr, def.getJSONObject("drag_toolbar"));
			dicToolbar = new CandidateStyle(rr, def.getJSONObject("dic_toolbar"));
			this.editToolbar = new EditToolbarStyle(rr, def.getJSONObject("edit_toolbar"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
