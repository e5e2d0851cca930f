/*
 * Reads the keyboard id list from the "keyboard_id_def" JSON and builds one KeyLayout per id, held
 * in a static instance created on first use. Layouts are cached in keyboards at their id's index.
 * loadKeyboard fills a slot from that id's JSON or, when the JSON names a parent, from a copy of
 * the parent layout with the child's JSON parsed onto it. The no-argument getInstance returns null
 * until getInstance(Context) has run.
 */
package com.ralnelia.gkbd.key;

import android.content.Context;
import android.util.Log;

import com.ralnelia.gkbd.util.JsonLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * keyboard registry
 * - parse, create KeyLayout from json
 */
public class KeyboardRegistry {

	private Context context;
	private String[] ids;
	private KeyLayout[] keyboards;
	public static KeyboardRegistry instance;

	/**
	 * Get instance
	 */
	public static KeyboardRegistry getInstance(Context context) throws Exception {
		// The context from the first call is the one kept for every later load.
		if( instance == null ) {
			JSONObject jsonContext = JsonLoader.loadJsonFromContext(context, "keyboard_id_def");
			instance = new KeyboardRegistry(context, jsonContext);
		}
		return instance;
	}
	
	/**
	 * Get instance without data load
	 */
	public static KeyboardRegistry getInstance() {
		return instance;
	}
	
	/**
	 * constructor
	 */
	private KeyboardRegistry(Context context, JSONObject json) throws JSONException {
		
		this.context = context;
		
		// get keyboard ids
		JSONArray idsContext = json.getJSONArray("ids");
		this.keyboards = new KeyLayout[idsContext.length()];
		this.ids = new String[idsContext.length()];
		for(int i = 0, count = this.ids.length; i < count; i++) {
			this.ids[i] = idsContext.getString(i);
		}
		
		// load each keyboard
		for(int i = 0, count = keyboards.length; i < count; i++) {
			// Slots are filled in id order, so a child listed before its parent loads the parent
			// first through recursion. The parent's own turn then returns the cached layout.
			this.keyboards[i] = loadKeyboard(ids[i]);
		}
	}

	/**
	 * Find Keyboard Ids for layout name
	 */
	public ArrayList<String> findIdsForLayout(String layoutName)
	{
		ArrayList<String> result = null;
		try {
			// This is a substring match, so "qwerty" matches any id containing "kbd_qwerty_". The
			// method returns null rather than an empty list when nothing matches.
			String pattern = "kbd_" + layoutName + "_";
			int num = this.ids.length;
			for (int index = 0; index < num; ++index) {
				if (this.ids[index].indexOf(pattern) < 0)
					continue;
				if (result == null) {
					result = new ArrayList<String>();
				}
				result.add(this.ids[index]);
			}
		} catch (Exception ex) {
		}
		return result;
	}
	
	/**
	 * make keyboard
	 */
	public KeyLayout loadKeyboard(String kbdId) {
		
		int targetIndex = -1;
		for(int i = 0, count = this.ids.length; i < count; i++) {
			if( this.ids[i].equals(kbdId) ) {
				targetIndex = i;
				KeyLayout created = this.keyboards[i];
				if( created != null ) {
					return created;
				}
				break;
			}
		}
		if( targetIndex < 0 ) {
			return null;
		} else {
			try {
				// load json data
				JSONObject newContext = JsonLoader.loadJsonWithIncludes(this.context, ids[targetIndex]);
				if( newContext == null ) {
					return null;
				} else {
					// check parent kbd
					String parentId = JsonLoader.getString(newContext, "parent", null);
					if( parentId == null ) {
						keyboards[targetIndex] = new KeyLayout(context, newContext, ids[targetIndex]);
						return keyboards[targetIndex];
					} else {
						KeyLayout parent = loadKeyboard(parentId);
						if( parent == null ) {
							throw new Exception("Can't load parent[" + parentId + "] of [" + ids[targetIndex] + "]");
						}
						
						// copy parent keys and apply to current
						keyboards[targetIndex] = KeyLayout.copyWithName(parent, ids[targetIndex]);
						keyboards[targetIndex].parseJson(newContext);
						
						// return result
						return keyboards[targetIndex];
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any failure, including a parent that cannot be loaded, leaves the slot null and
				// returns null, so a later call tries the load again.
				keyboards[targetIndex] = null;
				Log.e("TSS", "Can't Load KBD :" + ids[targetIndex]);
				if (keyboards[targetIndex] == null)
					Log.e("TSS", "Can't Load KBD :" + ids[targetIndex]);
			}
			return null;
		}
	}
}
