/*
 * Resolves which KeyStyle applies to a key, using a JSON layout that holds one style node per key
 * type name and per key code name. Styles load in two passes: the first builds every node without
 * a "parent", and the second fills the remaining slots by copying the named parent's style and
 * applying the node over it. getKey(KeyDefinition) prefers the per-code style, then the per-type
 * style, then the style of type 0.
 */
package com.ralnelia.gkbd.skin;

import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.key.KeyTypeTable;
import com.ralnelia.gkbd.key.TSKeyCode;
import com.ralnelia.gkbd.util.DimenUtils;
import com.ralnelia.gkbd.util.JsonLoader;
import com.ralnelia.gkbd.util.ResourceResolver;

import org.json.JSONObject;

public class KeyLayout
{
	public float width;
	public float height;
	public float offset;

	private KeyStyle[] keys;
	private KeyStyle[] codeKeys;

	public KeyLayout(ResourceResolver rr, JSONObject layout)
	{
		width = DimenUtils.stringToPixels(JsonLoader.getString(layout, "width", "82dp"));
		height = DimenUtils.stringToPixels(JsonLoader.getString(layout, "height", "80dp"));
		offset = DimenUtils.stringToPixels(JsonLoader.getString(layout, "offset", "80dp"));

		loadKeys(rr, layout, true);

		loadKeys(rr, layout, false);
		
		// codeKeys becomes null when no code has a style; getKey(int) then catches the failed
		// access and returns null.
		int validkey = 0;
		for (int i = 0; i < codeKeys.length; i++)
		{
			if (codeKeys[i] != null)
				validkey++;
		}
		// key 정의가 하나라도 존재할 때에만 사용
		if (validkey == 0) codeKeys = null; 
	}

	// 첫 번째 패스는 parent가 없는 정의만 읽고, 두 번째 패스는 아직 비어 있는 정의를 parent를 참조해 읽음
	protected void loadKeys(ResourceResolver rr, JSONObject defs, boolean bTypeParsing)
	{
		KeyTypeTable keyTypes = KeyTypeTable.getInstance();
		int KEY_COUNT = TSKeyCode.getKeyCount();
		int TYPE_COUNT = keyTypes.getTypeCount();
		// The arrays are created only on the first pass, so the second pass works on the same
		// arrays and keeps the first-pass results.
		if (keys == null)
		{
			keys = new KeyStyle[TYPE_COUNT];
		}
		if (codeKeys == null)
		{
			codeKeys = new KeyStyle[KEY_COUNT];
		}

		for (int i = 0; i < TYPE_COUNT; ++i)
		{
			try
			{
				if (bTypeParsing || keys[i] == null)
				{
					JSONObject defNode = defs.getJSONObject(keyTypes.getType(i, ""));

					String parentName = JsonLoader.getString(defNode, "parent", null);
					// On the first pass only nodes without a parent are built; on the second pass,
					// slots that are still null come here whether or not they have a parent.
					if (!bTypeParsing || parentName == null)
					{
						KeyStyle keyStyle;

						if (bTypeParsing)
						{
							keyStyle = new KeyStyle(rr, defNode);
						}
						else
						{
							// Only styles already built can serve as the parent, and type entries
							// are filled before code entries. A parent filled later in this pass
							// is not yet available, and when getKey finds nothing the node is
							// built without inheritance.
							KeyStyle parent = getKey(parentName);
							if (parent == null)
							{
								keyStyle = new KeyStyle(rr, defNode);
							}
							else
							{
								keyStyle = KeyStyle.copyOf(parent);
								keyStyle.apply(rr, defNode);
							}
						}
						keys[i] = keyStyle;
					}
				}
			}
			catch (Exception e)
			{
				// A missing node or a failed build leaves the slot null.
				keys[i] = null;
			}
		}
		
		for (int i = 0; i < KEY_COUNT; ++i)
		{
			try
			{
				if (bTypeParsing || codeKeys[i] == null)
				{
					JSONObject defNode = defs.getJSONObject(TSKeyCode.getKeyName(i));

					String parentName = JsonLoader.getString(defNode, "parent", null);
					if (!bTypeParsing || parentName == null)
					{
						KeyStyle keyStyle;

						if (bTypeParsing)
						{
							keyStyle = new KeyStyle(rr, defNode);
						}
						else
						{
							KeyStyle parent = getKey(parentName);
							if (parent == null)
							{
								keyStyle = new KeyStyle(rr, defNode);
							}
							else
							{
								keyStyle = KeyStyle.copyOf(parent);
								keyStyle.apply(rr, defNode);
							}
						}
						codeKeys[i] = keyStyle;
					}
				}
			}
			catch (Exception e)
			{
				codeKeys[i] = null;
			}
		}
	}

	public KeyStyle getKey(String typeName)
	{
		KeyStyle style = null;
		KeyStyle defaultStyle = null;

		// A name that maps to a non-zero key code is looked up in codeKeys first; otherwise the
		// type index is used, and an unknown type (-1) makes getKeyAt return null.
		int code = TSKeyCode.keyCodeOf(typeName);
		if(code != 0)
		{
			defaultStyle = getKey(code);
		}
		
		if(defaultStyle != null)
		{
			return defaultStyle;
		}
		int type = KeyTypeTable.getInstance().indexOfType(typeName, -1);
		style = getKeyAt(type);

		return style;
	}

	public KeyStyle getKey(KeyDefinition key)
	{
		KeyStyle style = null;
		KeyStyle defaultStyle = null;

		style = getKey(key.keyCode);
		if (style != null)
		{
			return style;
		}

		defaultStyle = getKeyAt(key.type);
		if (defaultStyle != null)
		{
			return defaultStyle;
		}

		// This is the last resort when neither the code nor the type has a style.
		return getKeyAt(0);
	}

	private KeyStyle getKeyAt(int type)
	{
		try
		{
			return keys[type];
		}
		catch (Exception e)
		{
			return null;
		}
	}

	protected KeyStyle getKey(int keyCode)
	{
		try
		{
			return codeKeys[keyCode];
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
