/*
 * Reads the styling of a popup and its bubble from JSON and tolerates missing parts instead of
 * throwing. Without a "Background" node the background is null, and padding is always a RectF.
 * Text colors stay 0 when txt_color is absent, and the bubble keeps black text with null
 * background and padding when its node is missing.
 */
package com.ralnelia.gkbd.skin;

import android.graphics.Color;
import android.graphics.RectF;

import com.ralnelia.gkbd.util.DimenUtils;
import com.ralnelia.gkbd.util.JsonLoader;
import com.ralnelia.gkbd.util.ResourceResolver;

import org.json.JSONObject;

public class PopupStyle
{
	public PopupStyle(ResourceResolver rr, JSONObject def)
	{
		try
		{
			JSONObject backgroundNode = def.getJSONObject("Background");
			background = new Fill(rr, backgroundNode);
		}
		catch (Exception e)
		{
			background = null;
		}

		padding = new RectF(0, 0, 0, 0);
		JSONObject paddingObj = JsonLoader.getJsonObject(def, "padding"); // optional
		// Replaces the RectF created just above; parsePadding never returns null.
		padding = parsePadding(paddingObj);
		
		JSONObject textColors = JsonLoader.getJsonObject(def, "txt_color");
		if (textColors != null)
		{
			String normalTextColor = JsonLoader.getString(textColors, "normal", null);
			String overTextColor = JsonLoader.getString(textColors, "over", null);
			String newposTextColor = JsonLoader.getString(textColors, "newpos", null);
			String disabledTextColor = JsonLoader.getString(textColors, "disabled", null);

			// Each state color has its own fixed default, used when its key is missing or fails to
			// parse.
			this.textColor = rr.parseColor(normalTextColor, Color.BLACK);
			this.overTextColor = rr.parseColor(overTextColor, 0xa0000000);
			this.newposTextColor = rr.parseColor(newposTextColor, 0xa00000ff);
			this.disabledTextColor = rr.parseColor(disabledTextColor, 0xff808080);
		}

		// bubble
		{
			bubbleTextColor = Color.BLACK;
			bubbleBackground = null;
			bubblePadding = null;

			// The steps run in order, so a bubble without a "Background" node keeps its parsed
			// text color but leaves background and padding null.
			try
			{
				JSONObject subNode = def.getJSONObject("bubble");
				
				String normalTextColor = JsonLoader.getString(subNode, "txt_color", null);
				bubbleTextColor = rr.parseColor(normalTextColor, bubbleTextColor);

				JSONObject backgroundNode = subNode.getJSONObject("Background");
				bubbleBackground = new Fill(rr, backgroundNode);

				bubblePadding = parsePadding(JsonLoader.getJsonObject(subNode, "padding"));
			}
			catch (Exception e)
			{
			}
		}
	}

	public Fill background;
	public RectF padding;

	public int textColor;
	public int overTextColor;
	public int newposTextColor;
	public int disabledTextColor;

	public int bubbleTextColor;
	public Fill bubbleBackground;
	public RectF bubblePadding;

	private static RectF parsePadding(JSONObject paddingObj)
	{
		// A missing node gives an all-zero padding; any side missing inside a node defaults to
		// 0dp.
		if (paddingObj == null)
		{
			return new RectF();
		}

		String paddingLeft = JsonLoader.getString(paddingObj, "left", "0dp");
		String paddingRight = JsonLoader.getString(paddingObj, "right", "0dp");
		String paddingTop = JsonLoader.getString(paddingObj, "top", "0dp");
		String paddingBottom = JsonLoader.getString(paddingObj, "bottom", "0dp");

		RectF padding = new RectF();
		padding.left = DimenUtils.stringToPixels(paddingLeft);
		padding.right = DimenUtils.stringToPixels(paddingRight);
		padding.top = DimenUtils.stringToPixels(paddingTop);
		padding.bottom = DimenUtils.stringToPixels(paddingBottom);
		return padding;
	}

}
