/*
 * Settings screen that shows PreferenceItems in a TSSimpleListView; it serves as the list's item
 * provider and controller and as the callback for every row view. onCreate installs the layout and
 * finds the list. loadItems must come after it, since it builds the items from a JSON asset and
 * binds the list to this activity. Row changes are written to the PrefStorage first and then
 * reported to the optional PrefListener. The boolean, click and view-change handlers then refresh
 * the list so dependent rows recompute their enabled state in getView2.
 */
package com.ralnelia.gkbd.framework;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithCheckBox;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithNone;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;
import com.ralnelia.input.koreanlite.R;

import java.util.ArrayList;

public abstract class TSPreferenceActivity extends TSActivity implements TSSettingListItemWithNone.Callback, TSSimpleListView.ItemProvider, TSSimpleListView.ListController {
	/**
	 * Backing store handed to loadItems; every value change from a row is written here before any
	 * listener hears of it.
	 */
	public static interface PrefStorage {
		public boolean getBoolean(String key, boolean dval);

		public int getInt(String key, int dval);

		public String getString(String key, String dval);

		public void putBoolean(String key, boolean val);

		public void putInt(String key, int val);

		public void putString(String key, String val);
	}

	/**
	 * Optional observer set through setItemListener; its change methods run after the new value
	 * has been stored.
	 */
	public interface PrefListener {
		public void onBoolChanged(String key, boolean val);
		public void onStringChanged2(String key, String val);
		public void onIntChanged2(String key, int val);
		public void onItemClicked(String key);

		public void onItemViewClicked(String key, View view);
	}

	protected FrameLayout adContainer;
	protected AdView adView;
	protected ArrayList<PreferenceItem> items;
	protected PrefListener itemListener;
	protected TSSimpleListView listView;
	protected PrefStorage storage;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.ts_pref_activity);

		listView = (TSSimpleListView) findViewById(R.id.ts_pref_list);

		adContainer = (FrameLayout) findViewById(R.id.ad_container);
	}

	/**
	 * Removes only the first item with that key. Any exception, such as items still being null
	 * before loadItems, is ignored silently.
	 */
	public void removeItem(String key) {
		try {
			int index = -1;
			int count = items.size();

			for (int i=0; i< count; i++) {
				PreferenceItem item = items.get(i);
				if (item.key.equals(key)) {
					index = i;
					break;
				}
			}

			if (index >=0) {
				items.remove(index);

				if (listView != null) {
					listView.refresh();
				}
			}
		} catch(Exception ex) {
		}
	}

	public void setItemListener(PrefListener listener) {
		itemListener = listener;
	}

	public void loadItems(String assetPath, PrefStorage storage) {
		this.storage = storage;
		// Storage must be set before the items are built, since each PreferenceItem keeps it for
		// isChecked.
		items = PreferenceItem.loadItems(this, assetPath, this.storage, this);

		if (listView != null) {
			listView.bind(this, this);
		}
	}

	protected PreferenceItem findItem(String key) {
		// Returns the first item whose key equals the argument. Dividers hold "" as their key, so
		// a null or empty key is refused rather than matching them.
		if (key != null && key.length() > 0) {
			try {
				int count = items.size();
				for (int i = 0; i < count; i++) {
					PreferenceItem item = (PreferenceItem) items.get(i);
					if (item.key.equals(key)) {
						return item;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (listView != null) {
			listView.refresh();
		}
	}

	@Override
	protected void onStop() {
		if (adView != null) {
			adView.pause();
		}

		super.onStop();
	}
	
	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}

		super.onPause();
	}


	@Override
	protected void onDestroy() {
		// Destroyed and cleared, so any later pause call skips it.
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * Integer changes are stored and reported but do not refresh the list.
	 */
	@Override
	public void onIntChanged(String key, int value) {
		try {
			storage.putInt(key, value);
			if (itemListener != null)
				itemListener.onIntChanged2(key, value);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBooleanChanged(String key, boolean value) {
		try {
			storage.putBoolean(key, value);
			if (itemListener != null)
				itemListener.onBoolChanged(key, value);
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Refreshing lets rows whose depend key names this checkbox pick up the new state.
		if (listView != null) {
			listView.refresh();
		}
	}

	@Override
	public void onStringChanged(String key, String value) {
		try {
			storage.putString(key, value);

			if (itemListener != null)
				itemListener.onStringChanged2(key, value);
			// invalidateViews runs inside the try, so a failure there is printed just like a
			// storage error.
			listView.invalidateViews();
		} catch(Exception e) {
			e.printStackTrace();
		}		
	}

	@Override
	public int getIntValue(String key, int defVal) {
		try {
			return storage.getInt(key, defVal);
		} catch(Exception e) {
			e.printStackTrace();
			return defVal;
		}		
	}

	@Override
	public boolean getBooleanValue(String key, boolean defVal) {
		try {
			return storage.getBoolean(key, defVal);
		} catch(Exception e) {
			e.printStackTrace();
			return defVal;
		}		
	}

	@Override
	public String getStringValue(String key, String defVal) {
		try {
			return storage.getString(key, defVal);
		} catch(Exception e) {
			e.printStackTrace();
			return defVal;
		}		
	}

	@Override
	public void onItemViewChanged(String key, View view) {		
		if (itemListener != null)
			itemListener.onItemViewClicked(key, view);

		if (listView != null) {
			listView.refresh();
		}
	}

	@Override
	public void onItemClick2(TSSimpleListView listView, int position) {
		try {
			// The click goes to the row view's onClick2 first, then to the listener with the
			// item's key. A null item from a bad position is printed, and only the refresh runs.
			PreferenceItem item = (PreferenceItem) getItem2(listView, position);
			
			if (item.view instanceof TSSettingListItemWithNone) {
				((TSSettingListItemWithNone)item.view).onClick2();
			}

			if (itemListener !=null) itemListener.onItemClicked(item.key);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if (this.listView != null) {
			this.listView.refresh();
		}

	}

	@Override
	public int getCount2(TSSimpleListView listView) {
		try {
			return items.size();
		} catch(Exception e) {
			return 0;
		}
	}

	@Override
	public Object getItem2(TSSimpleListView listView, int position) {
		try {
			return items.get(position);
		} catch(Exception e) {
			return null;
		}
	}

	@Override
	public boolean isEnabled2(TSSimpleListView listView, int position) {
		try {
			// Dividers are built with enabled false, so they report false here; a bad position
			// also gives false.
			PreferenceItem item = (PreferenceItem) getItem2(listView, position);
			return item.enabled;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void onScrollStateChanged2(TSSimpleListView listView, int scrollState) {		
	}

	@Override
	public View getView2(TSSimpleListView listView, int position, View convertView) {
		try {
			PreferenceItem item = (PreferenceItem) getItem2(listView, position);
			boolean ischecked = false;

			// type 1 is the checkbox item
			if (item.typeCode == 1) {
				// Storage decides the state; the box is set only when it differs from the stored
				// value.
				ischecked = item.isChecked();

				TSSettingListItemWithCheckBox itemView = (TSSettingListItemWithCheckBox)item.view;
				boolean oldChecked = itemView.checkBox.isChecked();

				if (oldChecked != ischecked) {
					itemView.checkBox.setChecked(ischecked);
				}
			}

			// With depend "a", the row is enabled when item "a" is checked. It is disabled when
			// "a" is unchecked or is not a checkbox, since isChecked gives false then. An unknown
			// "a" enables the row, and an empty depend leaves enabled untouched.
			if (item.depend != null && item.depend.length() > 0) {
				final PreferenceItem depItem = findItem(item.depend);

				if (depItem != null) {
					ischecked = depItem.isChecked();
					if (ischecked == false) {
						item.setEnabled(false);
					} else {
						item.setEnabled(true);
					}
				} else {
					item.setEnabled(true);
				}
			}
			
			return item.view;
		} catch(Exception e) {
			// A bad position gets here through the null item and yields a null view.
			return null;
		}

	}

	@Override
	public int getDividerColor(TSSimpleListView listView) {
		// Opaque ARGB colour for the one-pixel row divider.
		return 0xFF484848;
	}

	@Override
	public int getDividerHeight(TSSimpleListView listView) {
		return 1;
	}
}
