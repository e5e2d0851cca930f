/*
 * Turns the "pref" array of a JSON asset into settings rows, one PreferenceItem per entry, and
 * each item owns the row View it creates. For each entry the constructor reads its fields. It then
 * fills a missing type, default and option list from the PrefTable entry with the same key, maps
 * the type name to typeCode, and creates and binds the matching row view. The PrefStorage is kept
 * only so isChecked can read a checkbox's saved value later.
 */
package com.ralnelia.gkbd.framework;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnelia.gkbd.pref.PrefItem;
import com.ralnelia.gkbd.pref.PrefOption;
import com.ralnelia.gkbd.pref.PrefTable;
import com.ralnelia.gkbd.framework.view.TSSettingListItemForInt;
import com.ralnelia.gkbd.framework.view.TSSettingListItemForSelect;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithCheckBox;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithImageButton;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithNone;
import com.ralnelia.gkbd.util.JsonLoader;
import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.util.ValueFormatter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreferenceItem
{
	/**
	 * Bad entries are skipped: a constructor exception is printed and the loop goes on. If the
	 * file fails to load or has no "pref" array, the list comes back empty. An entry that is not a
	 * JSON object throws at getJSONObject, which ends the loop and keeps the items built so far.
	 */
	public static ArrayList<PreferenceItem> loadItems(Context context,
			String assetPath,
			TSPreferenceActivity.PrefStorage storage,
			TSSettingListItemWithNone.Callback listener) {
		ArrayList<PreferenceItem> items = new ArrayList<PreferenceItem>();
		
		try {
			JSONObject obj = JsonLoader.loadJsonFromContext(context, assetPath);		
			JSONArray jarray = obj.getJSONArray("pref");
			int count = jarray.length();
	
			for( int i=0; i<count; i++){
				JSONObject item = jarray.getJSONObject(i);
				try {
					items.add(new PreferenceItem(context, item, storage, listener));
				} catch(Exception itemex) {
					itemex.printStackTrace(); 
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return items;
	}

	// index in this array is the item's typeCode
	protected static final String[] typeNames = {"imagebutton", "bool", "int", "divider", "select"};
	
	public String key;
	public String title;
	public String subtitle;
	public String typeName;
	public String defaultValue;
	/**
	 * Key of another item; TSPreferenceActivity disables this row while that item reads as
	 * unchecked.
	 */
	public String depend;
	/**
	 * Index into typeNames, or -1 when the type name matches none of them.
	 */
	public int typeCode;
	public boolean enabled = true;
	/**
	 * Taken from the PrefTable entry for this key; stays null when the table has no such entry.
	 */
	public ArrayList<PrefOption> entries;
	protected TSPreferenceActivity.PrefStorage storage;
	public View view;

	protected PreferenceItem(Context context, JSONObject jsObj, TSPreferenceActivity.PrefStorage storage, 
			TSSettingListItemWithNone.Callback listener) throws Exception {
				
		this.storage = storage;
		
		ResourceResolver resolver = ResourceResolver.getInstance(context);
		
		// Order matters: readJson must fill key and typeName before resolveDefaults looks the key
		// up and computes typeCode.
		readJson(resolver, jsObj);
		resolveDefaults(context);
		if (typeName == null) {
			throw new Exception("Can't find Type Value");
		}
				
		// Dividers need no key, since readJson leaves it as "". They show only the title and are
		// marked disabled, so isEnabled2 reports false for them.
		if (typeCode == 3) {
			//divider
			LinearLayout v = (LinearLayout)ResourceResolver.inflateLayoutByName(context, "setting_list_cell_divider");
			TextView text = (TextView)v.getChildAt(0);
			text.setText(title);
			
			enabled = false;
			view = v;
			return;
		}
		
		if (key == null || key.length() <= 0) {
			throw new Exception("Can't find Key Value");
		}
		
		// Checkbox and number rows get a fallback default so that the later equals("true") and
		// Integer.parseInt calls have a value. Select rows keep whatever default the JSON or
		// PrefTable gave, and unmatched codes, including -1, get a plain row.
		if (typeCode == 1) {
			if (defaultValue == null) {
				defaultValue = "false";
			}
			view = TSSettingListItemWithCheckBox.createWithCheckBox(context, listener);
		} else if (typeCode == 2) {			
			if (defaultValue == null) {
				defaultValue = "0";
			}
			view = TSSettingListItemForInt.createForInt(context, listener);
		} else if (typeCode == 4) {
			view = TSSettingListItemForSelect.createForSelect(context, listener);
			
			TSSettingListItemForSelect item2 = (TSSettingListItemForSelect) view;
			Drawable iconImg = resolver.getDrawableByName("ic_launcher", null);
			item2.setDlgIcon(iconImg);			
		} else if (typeCode == 0) {
			view = TSSettingListItemWithImageButton.createWithImageButton(context, listener);
		} else {
			view = TSSettingListItemWithNone.createNone(context, listener);
		}
		
		if (view != null && view instanceof TSSettingListItemWithNone) {
			TSSettingListItemWithNone item;
			item = (TSSettingListItemWithNone) view;
			
			switch(typeCode)
			{
				case 1: {
					((TSSettingListItemWithCheckBox)item).bind(key, this.defaultValue.equals("true"));
					break;
				}

				case 2: {
					TSSettingListItemForInt item2 = (TSSettingListItemForInt) item;
					
                    // Missing fields fall back to these texts, so {"type":"int","key":"k"} with no
                    // table entry gives unit null, default 0, max 10, divider 1 and adder 0. Any
                    // non-numeric text throws NumberFormatException, and loadItems then skips the
                    // item.
                    String strMaxVal = JsonLoader.getString(jsObj, "maxval", "10"); 
                    String strUnit = JsonLoader.getString(jsObj, "unit", null);
                    String strDiv = JsonLoader.getString(jsObj, "unitdivider", "1");
                    String strAdd = JsonLoader.getString(jsObj, "unitadder", "0");

                    ValueFormatter formatter = new ValueFormatter(strUnit,
                    		Integer.parseInt(this.defaultValue),
                    		Integer.parseInt(strMaxVal),
                    		Integer.parseInt(strDiv),
                    		Integer.parseInt(strAdd));
                    
                    item2.bind(key, formatter);

                    break;
				}
				
				case 4: {
					((TSSettingListItemForSelect) item).bind(key, defaultValue, entries);
					break;
				}
				default: {
					item.setKey(key);
					break;
				}
			}

			// Title and subtitle are applied only when the view is a TSSettingListItemWithNone.
			item.setTitle(title);
			item.setSubtitle(subtitle);
		}
	}

	/**
	 * JSON values win: the table's type is used only when none was given, and its options always
	 * replace entries. Without a table, or without an entry for the key, only the JSON type name
	 * is resolved.
	 */
	protected void resolveDefaults(Context context) {
		PrefTable table = PrefTable.getInstance(context);
		
		if (table == null) {
			resolveType();
			return;
		}
		
		if (key != null && key.length() > 0) {
			PrefItem item = table.findItem(key);
			
			if (item == null) {
				resolveType();
				return;
			}
			
			entries = item.options;
			
			if (typeName == null || typeName.length() <= 0) {
				typeName = item.type;
			}

			if (defaultValue == null || typeName.length() <= 0) {
				defaultValue = item.value;
			}
		}
		
		resolveType();
	}
	
	/**
	 * Matches exactly and case-sensitively against typeNames; a null or empty name leaves typeCode
	 * unchanged.
	 */
	protected void resolveType() {
		if (typeName != null && typeName.length() > 0) {
			typeCode = -1;
			
			int count = typeNames.length;
			for (int i=0; i<count; i++) {
				if (typeName.equals(typeNames[i])) {
					typeCode = i;
					break;
				}
			}
		}	
	}
	
	protected void readJson(ResourceResolver resolver, JSONObject jsObj) {
		depend = JsonLoader.getString(jsObj, "depend", null);		
		key = JsonLoader.getString(jsObj, "key", null);
		defaultValue = JsonLoader.getString(jsObj, "default", null);
		title = JsonLoader.getString(jsObj, "title", null);
		title = resolver.getStringByName(title, title);
		subtitle = JsonLoader.getString(jsObj, "subtitle", null);
		subtitle = resolver.getStringByName(subtitle, subtitle);
		typeName = JsonLoader.getString(jsObj, "type", null);
		// An absent key becomes "" so later key.equals(...) calls never meet null.
		if (key == null) key="";
	}
	
	/**
	 * Reads the saved boolean under the checkbox view's key, defaulting to false. Any other row
	 * type, or a failure while reading, also gives false.
	 */
	public boolean isChecked() {
		try {
			if (typeCode == 1) {
				TSSettingListItemWithCheckBox checkItem = (TSSettingListItemWithCheckBox) view;
				return storage.getBoolean(checkItem.key, false);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (view != null)
			view.setEnabled(this.enabled);
	}

}
