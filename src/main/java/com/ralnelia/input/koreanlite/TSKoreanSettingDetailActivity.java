/*
 * Lists keyboard-layout ids for the "ko" and "en" layout groups as radio rows, with preference
 * rows between them, and stores the layout picked for each language. onCreate fills the containers
 * through ensureContainer before binding the list, which then pulls rows through getCount2,
 * getItem2, isEnabled2 and getView2. languageLists and selectedValues are parallel arrays indexed
 * like LANGUAGES, so a clicked id's language is found by matching its second part against
 * LANGUAGES. Preference rows read and write the shared preferences store through the callback
 * getters and setters.
 */
package com.ralnelia.input.koreanlite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralnelia.gkbd.database.FqusDatabase;
import com.ralnelia.gkbd.framework.PreferenceItem;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.framework.TSPreferenceActivity;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithNone;
import com.ralnelia.gkbd.key.KeyLayout;
import com.ralnelia.gkbd.key.KeyboardRegistry;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;

import java.util.ArrayList;

public class TSKoreanSettingDetailActivity extends TSActivity implements TSSettingListItemWithNone.Callback, TSSimpleListView.ItemProvider, TSSimpleListView.ListController{

	TSSimpleListView listView;
	TSPreferenceActivity.PrefStorage preferences;
	/**
	 * This order sets the index shared by languageLists and selectedValues; getItem2 shows index 0
	 * first and index 1 last.
	 */
	private static final String[] LANGUAGES = { "ko", "en" };
	ArrayList<String>[] languageLists;
	/**
	 * Holds the current layout id for each language, using the same index as LANGUAGES; a row is
	 * drawn checked when its id equals any entry.
	 */
	String[] selectedValues;
	ArrayList<PreferenceItem> customItems;

	public static void start(Context context) {
		Intent intent = createIntent(context);
		context.startActivity(intent);
	}

	public static Intent createIntent(Context context) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setClass(context, TSKoreanSettingDetailActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.language_setting_activity);
		listView = (TSSimpleListView) findViewById(R.id.ts_setting_list_view);
		// preferences must be set before ensureContainer, because PreferenceItem.loadItems
		// receives it.
		preferences = SettingsStore.getInstance(this);
		TSGlobalIME.initSingletons(this);
		ensureContainer();
		// Binding comes last because the list queries the containers filled above.
		listView.bind(this,this);
	}

	public void ensureContainer() {
		// The arrays are allocated once and reused; every entry is cleared below so that a failed
		// lookup leaves null rather than stale data.
		if(languageLists==null){
			languageLists = new ArrayList[LANGUAGES.length];
			selectedValues = new String[LANGUAGES.length];
		}
		
		for(int i=0; i<LANGUAGES.length; ++i) {
			languageLists[i] = null;
			selectedValues[i] = null;
		}

		FqusDatabase db = null;
		// An exception stops filling at that language and leaves the rest null; getCount2 and
		// getItem2 treat null lists as empty.
		try {
			db = FqusDatabase.getInstance(this);
			KeyboardRegistry registry = KeyboardRegistry.getInstance();
			for(int i=0; i<LANGUAGES.length; ++i) {
				languageLists[i] = registry.findIdsForLayout(LANGUAGES[i]);
				selectedValues[i] = db.getKeyboardId(LANGUAGES[i]);
			}
		}catch(Exception e) {
		}
		// db is closed even when the lookup failed part way through.
		if(db!=null)
			db.close();

		// Loads the preference rows described under this key, with this activity as the callback
		// that serves their values.
		customItems = PreferenceItem.loadItems(this, "pref_korean_detail_settings", preferences, this);
	}
	
	protected void onResume() {
		super.onResume();
		// Redraws the rows from the in-memory containers; selections are not reloaded from the
		// database here.
		listView.refresh();
	}
	
	@Override
	public void onMessage(int what, Object temp) {
	}

	@Override
	public int getCount2(TSSimpleListView owner) {
		int count = 0;
		// The total is Korean ids plus English ids plus preference rows, matching the three blocks
		// in getItem2.
		for(int i=0; i<LANGUAGES.length; ++i) {
			if(languageLists[i]!=null)
				count += languageLists[i].size();
		}
		// A null customItems throws here and is caught, so it counts as zero.
		try {
			count += customItems.size();
		}catch(Exception e) {
		}
		
		return count;
	}

	// Rows: Korean layouts, then preference items, then English layouts.
	@Override
	public Object getItem2(TSSimpleListView owner, int position) {
		// A position is mapped by subtracting each block's size in turn: with 3 Korean ids and 2
		// preference rows, position 6 becomes 3, then 1, which gives English id 1. A position past
		// the end returns null.
		int count = (languageLists!=null && languageLists[0]!=null)? languageLists[0].size() : 0;
		if(position<count)
			return languageLists[0].get(position);

		position -= count;
		
		count = customItems!=null? customItems.size() : 0;
		if(position<count)
			return customItems.get(position);

		position -= count;

		count = (languageLists!=null && languageLists[1]!=null)? languageLists[1].size() : 0;
		if(position<count)
			return languageLists[1].get(position);

		return null;
	}

	@Override
	public boolean isEnabled2(TSSimpleListView owner, int position) {
		// Walks the blocks the same way as getItem2. Layout rows are always selectable, preference
		// rows follow their enabled flag, and out-of-range positions are not selectable.
		int count = (languageLists!=null && languageLists[0]!=null)? languageLists[0].size() : 0;
		if(position<count)
			return true;

		position -= count;
		
		count = customItems!=null? customItems.size() : 0;
		if(position<count) {
			PreferenceItem pi = customItems.get(position);
			return pi.enabled;
		}

		position -= count;

		count = (languageLists!=null && languageLists[1]!=null)? languageLists[1].size() : 0;
		if(position<count)
			return true;

		return false;
	}

	@Override
	public View getView2(TSSimpleListView owner, int position, View convertView) {
		Object o = getItem2(owner, position);
		if(o==null)
			return null;

		if(o instanceof PreferenceItem) {
			PreferenceItem pi = (PreferenceItem) o;
			// A row with a depend key is enabled or disabled from that boolean preference each
			// time it is drawn.
			if(pi.depend!=null)
				pi.setEnabled(getBooleanValue(pi.depend, false));
			return pi.view;
		}

		LinearLayout convertLayout = null;
		// A recycled preference view is not reused for a layout row; only a LinearLayout that
		// contains the radio button is reused.
		if (convertView instanceof TSSettingListItemWithNone == false) {
			convertLayout = (LinearLayout) convertView;
		}
		
		try {
			if (convertLayout != null) {
				RadioButton rb = (RadioButton) convertLayout.findViewById(R.id.raido_button);
				if (rb == null)
					convertLayout = null;
			}
	
			if (convertLayout == null) {
				convertLayout = (LinearLayout) ResourceResolver.inflateLayout(this, R.layout.language_setting_detail_list_cell);
			}
	
			String value = (String) getItem2(owner, position);
			TextView tv = (TextView) convertLayout.findViewById(R.id.text_view);
			tv.setText(KeyLayout.lookupDisplayName(this, value));
	
			RadioButton rb = (RadioButton) convertLayout.findViewById(R.id.raido_button);
			boolean checked = false;
			if (selectedValues != null) {
				// A row is checked if its id is selected for any language, not only its own.
				for(int i=0; i<LANGUAGES.length; ++i) {
					if(selectedValues[i]!=null && selectedValues[i].equals(value))
						checked = true;
				}
			}
			if (rb != null) {
				rb.setChecked(checked);
			}
		} catch (Exception e) {
			// Errors are logged, and the possibly unfilled layout is still returned.
			e.printStackTrace();
		}

		return convertLayout;
	}

	@Override
	public void onScrollStateChanged2(TSSimpleListView owner, int scrollState) {
	}

	@Override
	public void onItemClick2(TSSimpleListView owner, int position) {
		Object o = getItem2(owner, position);
		if(o==null)
			return;

		if(o instanceof PreferenceItem) {
			PreferenceItem pi = (PreferenceItem) o;
			// Preference clicks are handed to the row view itself; views of other types ignore the
			// click.
			if(pi.view instanceof TSSettingListItemWithNone) {
				TSSettingListItemWithNone sl = (TSSettingListItemWithNone) pi.view;
				sl.onClick2();
			}
			return;
		}
		
		try {
			String value = (String) getItem2(owner, position);
			// The second part of the layout id names its language. Ids whose part is not in
			// LANGUAGES are not stored, but the list still refreshes.
			String type = KeyLayout.getSecondPart(value, null);
			if(type!=null) {
				int index = -1;
				for(int i=0; i<LANGUAGES.length; ++i) {
					if(LANGUAGES[i].equals(type)) {
						index = i;
						break;
					}
				}
				if(index>-1) {
					// The in-memory copy is updated so the refresh below checks the new row
					// without rereading the database.
					selectedValues[index] = value;
					FqusDatabase db = FqusDatabase.getInstance(this);
					if(db!=null) {
						db.setKeyboardLayout(type, value);
						db.close();
					}
				}
			}
			owner.refresh();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemViewChanged(String key, View v) {
	}

	@Override
	public void onBooleanChanged(String key, boolean b) {
		try {
			preferences.putBoolean(key, b);
			// Refreshing lets rows whose depend key is this one pick up their new enabled state in
			// getView2.
			listView.refresh();
		}catch(Exception e) {
		}
	}

	@Override
	public boolean getBooleanValue(String key, boolean defValue) {
		try {
			return preferences.getBoolean(key, defValue);
		}catch(Exception e) {
			return defValue;
		}
	}

	@Override
	public void onStringChanged(String key, String s) {
		try {
			preferences.putString(key, s);
		}catch(Exception e) {
		}
	}

	@Override
	public String getStringValue(String key, String defValue) {
		try {
			return preferences.getString(key, defValue);
		}catch(Exception e) {
			return defValue;
		}
	}

	@Override
	public int getIntValue(String key, int defValue) {
		try {
			return preferences.getInt(key, defValue);
		}catch(Exception e) {
			return defValue;
		}
	}

	@Override
	public void onIntChanged(String key, int defValue) {
		try {
			preferences.putInt(key, defValue);
		}catch(Exception e) {
		}
	}

	@Override
	public int getDividerHeight(TSSimpleListView owner) {
		return 1;
	}

	@Override
	public int getDividerColor(TSSimpleListView owner) {
		// Opaque ARGB colour for the 1-pixel dividers.
		return 0xff484848;
	}

	@Override
	public void onReset(String key) {
	}

}
