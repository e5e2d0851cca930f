/*
 * Lists every language from `LanguageList` with a per-row status. The built-in codes en, ja, zh
 * and ko show an installed label, other installed packs show a delete button, and the rest show a
 * download button. Work runs through messages: `ACTION_REFRESH` rescans packs and redraws the
 * list, `ACTION_DOWNLOAD` applies a language, and `ACTION_DELETE` uninstalls its pack. The
 * `loaded` flag is false between `ensureContainer` and the rescan; during that time rows show a
 * progress bar and are disabled. A package receiver registered in `onCreate` refreshes the list
 * when packages change and is unregistered in `onStop`.
 */
package com.ralnelia.input.koreanlite;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.language.LanguageInfo;
import com.ralnelia.gkbd.language.LanguageList;
import com.ralnelia.gkbd.language.LanguagePack;
import com.ralnelia.gkbd.language.LanguagePackManager;
import com.ralnelia.gkbd.receiver.TSPackageReceiver;
import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.util.StringUtils;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;
import com.ralnelia.gkbd.view.customview.TSTextButton;
import com.ralnelia.gkbd.view.popup.LoadingDialog;

import java.util.ArrayList;

public class TSDictionaryDownloadActivity extends TSActivity implements
		TSSimpleListView.ItemProvider, TSSimpleListView.ListController {
	TSSimpleListView listView;

	/**
	 * Built once in `onCreate`, one entry per `LanguageList` language in that list's order; list
	 * positions index into it.
	 */
	ArrayList<LanguageInfo> dictionaries;
	LanguagePackManager dictionaryManager;
	LoadingDialog progressPopup;

	TSPackageReceiver packageReceiver;
	
	boolean loaded;
	static final String[] languageCodes = { "en", "ja", "zh", "ko" };
	
	final int ACTION_REFRESH = 0;
	final int ACTION_DOWNLOAD = 1;
	final int ACTION_DELETE = 2;

	@Override
	public void onMessage(int what, Object object) {
		// `loaded` is set only after the scan, so the refresh redraws rows with buttons instead of
		// progress bars.
		if (what == ACTION_REFRESH) {
			loaded = false;
			dictionaryManager = LanguagePackManager.getInstance(this);
			dictionaryManager.scanPacks();
			loaded = true;

			listView.refresh();
		} else if (what == ACTION_DOWNLOAD) {
			LanguagePackManager.applyLanguage(this, (String)object);
		} else if (what == ACTION_DELETE) {
			// A code with no pack makes `dictionaryInfo` null; the resulting exception is
			// swallowed and the list is refreshed anyway.
			try {
				LanguagePack dictionaryInfo = getDictionaryInfo((String)object);
				dictionaryManager = LanguagePackManager.getInstance(this);
				dictionaryManager.uninstallPack(dictionaryInfo.packageName);
			} catch (Exception e) {				
			}		
			
			listView.refresh();
		}
	}
	
	/**
	 * Does nothing unless `LanguagePackManager.isLoaded` is true for the code, so such a click has
	 * no effect.
	 */
	protected void startDownload(String lang) {
		if (LanguagePackManager.isLoaded(lang)) {
			postMessage(ACTION_DOWNLOAD, lang, 0);
		}
	}
	
	protected void deleteDictionary(String lang) {
		postMessage(ACTION_DELETE, lang,  0);
	}

	/**
	 * Clears `loaded` before sending the refresh message, so any rows drawn in between show
	 * progress bars.
	 */
	protected void ensureContainer() {
		loaded = false;
		sendMessage(ACTION_REFRESH, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.language_setting_activity);

		listView = (TSSimpleListView) findViewById(R.id.ts_setting_list_view);

		TSGlobalIME.initSingletons(this);
		
		LanguageList all = LanguageList.getInstance();
		dictionaries = new ArrayList<LanguageInfo>();

		int n = all.size();
		LanguageInfo info;
		
		for (int i = 0; i < n; ++i) {
			info = all.getLanguage2(i);
			
			dictionaries.add(info);			
		}

		listView.bind(this, this);

		ensureContainer();

		// The receiver passes each package change to the manager, then refreshes the list so
		// install and delete states update.
		if (packageReceiver == null) {
			packageReceiver = new TSPackageReceiver(new TSPackageReceiver.PackageChangeListener() {
				@Override
				public void onPackageChanged(String packageName, int action,
						String dataString) {
					LanguagePackManager manager = LanguagePackManager.getInstance(TSDictionaryDownloadActivity.this);
					
					if (manager != null) {
						manager.onPackageChanged(packageName, action,
								dataString);
						
						listView.refresh();
					}
				}

			});
			packageReceiver.register(this);
		}

		// ensure lang pack cache is fresh
		if (!LanguagePackManager.isCacheFresh()) {
			showProgress(true);
			
			LanguagePackManager.reload(this, new LanguagePackManager.LoadCallback() {					
				@Override
				public void onLoaded() {
					showProgress(false);
				}
			});
		}
	}

	/**
	 * Always dismisses and drops any current dialog first, so `true` replaces it and `false` only
	 * closes it.
	 */
	private void showProgress(boolean show) {
		if (progressPopup != null) {
			if (progressPopup.isShowing())
				progressPopup.dismiss();
			
			progressPopup = null;
		}
		
		if (show) {
			progressPopup = LoadingDialog.create(this);
		}
	}
	
	@Override
	protected void onStop() {
		showProgress(false);

		if (packageReceiver != null) {
			packageReceiver.unregister(this);
			packageReceiver = null;
		}
		
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		ensureContainer();
		listView.refresh();
	}

	@Override
	public Object getItem2(TSSimpleListView view, int position) {
		// An out-of-range position or an unset list returns null instead of throwing.
		try {
			return dictionaries.get(position);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public int getCount2(TSSimpleListView view) {
		try {
			return dictionaries.size();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public int getDividerColor(TSSimpleListView view) {
		return 0xff484848;
	}

	@Override
	public View getView2(TSSimpleListView view, int position, View convertView) {
		LinearLayout layout = (LinearLayout) convertView;

		try {
			if (layout == null)
				layout = (LinearLayout) ResourceResolver.inflateLayout(this,
						R.layout.dic_download_list_cell);

			LanguageInfo info = (LanguageInfo)getItem2(view, position);

			TextView textView = (TextView) layout.findViewById(R.id.text_view);
			if (textView != null)
				textView.setText(info.getDisplayName());

			TextView installedView = (TextView) layout
					.findViewById(R.id.text_view_installed);

			TSTextButton downloadButton = (TSTextButton) layout
					.findViewById(R.id.btn_download);

			ProgressBar pb = (ProgressBar) layout
					.findViewById(R.id.progressbar);

			if (downloadButton != null) {
				downloadButton.setPressed(false);
				// The language code travels in the tag. At click time the listener chooses
				// download or delete from the current install state, not from the state shown when
				// the row was built.
				downloadButton.setTag(info.code);
				downloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String lang = (String) v.getTag();

						if (!isInstalled(lang)) {
							startDownload(lang);
						} else {
							deleteDictionary(lang);
						}
					}
				});
			}

			if (!loaded) {
				if (installedView != null)
					installedView.setVisibility(View.GONE);

				if (downloadButton != null)
					downloadButton.setVisibility(View.GONE);

				if (pb != null)
					pb.setVisibility(View.VISIBLE);
			} else {
				if (pb != null)
					pb.setVisibility(View.GONE);

				// With no manager, the row keeps the label and button visibility left over from a
				// recycled view.
				if (dictionaryManager == null)
					return layout;
				// For example, "ko" is built in and shows the installed label, an installed
				// non-built-in pack shows Delete, and anything not installed shows Download.
				if (isInstalled(info.code)) {
					if (info != null && isBuiltInLanguage(info.code)) {
						if (installedView != null)
							installedView.setVisibility(View.VISIBLE);

						if (downloadButton != null)
							downloadButton.setVisibility(View.GONE);
					} else {
						if (installedView != null)
							installedView.setVisibility(View.GONE);

						if (downloadButton != null) {
							downloadButton.setVisibility(View.VISIBLE);
							downloadButton.setText(R.string.btn_dic_delete);
						}
					}
				} else {
					if (installedView != null)
						installedView.setVisibility(View.GONE);

					if (downloadButton != null) {
						downloadButton.setVisibility(View.VISIBLE);
						downloadButton.setText(R.string.btn_download);
					}
				}
			}
		} catch (Exception e) {
			// Errors such as a null info are printed, and the partly updated row is still
			// returned.
			e.printStackTrace();
		}

		return layout;
	}

	@Override
	public void onScrollStateChanged2(TSSimpleListView view, int scrollState) {

	}

	@Override
	public int getDividerHeight(TSSimpleListView view) {
		return 1;
	}

	/**
	 * Rows are disabled while loading, for built-in languages and for missing items. Installed
	 * rows are enabled, and any other row is enabled only if `LanguagePackManager.isLoaded` is
	 * true for its code.
	 */
	@Override
	public boolean isEnabled2(TSSimpleListView view, int position) {
		if (!loaded)
			return false;

		LanguageInfo info = (LanguageInfo) this.getItem2(listView, position);

		if (info != null && isBuiltInLanguage(info.code))
			return false;

		if (info == null) {
			return false;
		}

		if (isInstalledAt(position))
			return true;

		return LanguagePackManager.isLoaded(info.code);
	}

	protected boolean isInstalledAt(int position) {
		try {
			LanguageInfo info = (LanguageInfo)this.getItem2(listView, position);

			return isInstalled(info.code);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Built-in codes always count as installed; any other code counts only if the manager finds
	 * its pack.
	 */
	protected boolean isInstalled(String name) {
		if (isBuiltInLanguage(name))
			return true;

		return getDictionaryInfo(name) != null;
	}

	/**
	 * Any exception, such as the manager being unset, reads as no pack.
	 */
	protected LanguagePack getDictionaryInfo(String name) {
		try {
			return dictionaryManager.findPack(name);
		} catch (Exception e) {
			return null;
		}
	}

	
	@Override
	public void onItemClick2(TSSimpleListView view, int position) {
		try {
			LanguageInfo info = (LanguageInfo)this.getItem2(view, position);
			
			if (!isInstalled(info.code)) {
				startDownload(info.code);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The code is lowercased before comparing, so "KO" matches "ko". Any exception gives false.
	 */
	public static boolean isBuiltInLanguage(String lang) {
		try {
			lang = StringUtils.toLower(lang);

			for (int i = 0, n = languageCodes.length; i < n; ++i) {
				if (lang.equals(languageCodes[i]))
					return true;
			}

			return false;
		} catch (Exception e) {
			return false;
		}
	}

}
