/*
 * Builds the keyboard's background, padding, label-key style and close-button images from JSON.
 * "Background" and "key" are required and throw JSONException when missing, while padding and the
 * close button are optional.
 */
package com.ralnelia.gkbd.skin;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.util.DimenUtils;
import com.ralnelia.gkbd.util.JsonLoader;
import com.ralnelia.gkbd.util.ResourceResolver;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyboardStyle
{
	public Fill background; // must exist
	public RectF padding; // optional

	public LabelKeyStyle keyStyle;

	public Drawable closeImage; // =normal 이미지
	public Drawable closeOverImage; // = over 이미지

	public KeyboardStyle(ResourceResolver rr, JSONObject def) throws JSONException
	{
		// background
		JSONObject background = def.getJSONObject("Background");
		this.background = new Fill(rr, background);

		// padding
		this.padding = null;
		// padding is never null: all four sides are zero unless a padding node is given.
		this.padding = new RectF(0, 0, 0, 0);

		JSONObject padding = JsonLoader.getJsonObject(def, "padding"); // optional
		if (padding != null)
		{
			String paddingLeft = JsonLoader.getString(padding, "left", "0dp");
			String paddingRight = JsonLoader.getString(padding, "right", "0dp");
			String paddingTop = JsonLoader.getString(padding, "top", "0dp");
			String paddingBottom = JsonLoader.getString(padding, "bottom", "0dp");
			this.padding.left = DimenUtils.stringToPixels(paddingLeft);
			this.padding.right = DimenUtils.stringToPixels(paddingRight);
			this.padding.top = DimenUtils.stringToPixels(paddingTop);
			this.padding.bottom = DimenUtils.stringToPixels(paddingBottom);
		}

		keyStyle = new LabelKeyStyle(rr, def.getJSONObject("key"));

		// 버튼 클릭시(over) 이미지 를 사용할수 있게
		// close 버튼 이미지
		JSONObject closeObj = null;
		JSONObject imageObj = null;
		try {
			// If close_btn or its image node is missing, the exception is swallowed and imageObj
			// stays null, so both close images stay null.
			closeObj = JsonLoader.getJsonObject(def, "close_btn");
			imageObj = closeObj.getJSONObject("image");
		} catch (Exception e){}
		if ( imageObj != null ) {
			String normalImageKey = JsonLoader.getString(imageObj, "normal", null);
			String overImageKey = JsonLoader.getString(imageObj, "over", null);

			if (normalImageKey != null)
			{
				// closeImage is still null here, so a failed lookup leaves it null.
				this.closeImage = rr.getDrawableByName(normalImageKey, this.closeImage);
			}

			if (overImageKey != null)
			{
				// A failed over lookup falls back to the normal close image; a missing over key is
				// handled by the check below.
				this.closeOverImage = rr.getDrawableByName(overImageKey, this.closeImage);
			}
			if (closeOverImage == null)
			{
				this.closeOverImage = this.closeImage;
			}
		}
	}
}
