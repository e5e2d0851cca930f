/*
 * Settings screen for custom skin background images, one for portrait and one for landscape.
 * Tapping the `port_bg` or `land_bg` item opens the system image chooser, or first offers a
 * remove/replace dialog when a bitmap for that orientation already exists. The chooser result is
 * wrapped in an intent for `TSPicturePickerActivity` and posted as message 1000, which `onMessage`
 * then starts. `ensureContainer` reloads both bitmaps from `SettingsStore` and shows them in the
 * items' image buttons; it runs on create, on resume and after a removal.
 */
package com.ralnelia.input.koreanlite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.ralnelia.gkbd.framework.PreferenceItem;
import com.ralnelia.gkbd.framework.TSPreferenceActivity;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithImageButton;
import com.ralnelia.gkbd.settings.SettingsStore;

import java.io.File;

public class TSCustomSkinActivity extends TSPreferenceActivity implements TSPreferenceActivity.PrefListener {
	/**
	 * A non-null bitmap means that orientation has an image, which decides whether the options
	 * dialog appears. Both are recycled on reload and in `onStop`.
	 */
	Bitmap portBitmap, landBitmap;
	
	/**
	 * Stops a second chooser from launching before the first returns; `onActivityResult` clears it
	 * whatever the result.
	 */
	protected boolean pickerOpen = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadItems("pref_custom_skin", SettingsStore.getInstance(this));

		setItemListener(this);
		ensureContainer();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		ensureContainer();
	}

	@Override
	public void onMessage(int what, Object object) {
		// Only message 1000 is handled, and its object is the picker intent built in
		// `onActivityResult`.
		if (what == 1000) {
			Intent intent = (Intent)object;
			
			startActivity(intent);
		}
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, 
			Intent data) {
		
		pickerOpen = false;
		
		if (resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		
		boolean forLand;
		
		// 1023: portrait image picked, 1024: landscape image picked
		switch(requestCode) {
		case 1024:
		case 1023:
			try {
				Uri targetUri = data.getData();
				
		        // Request code 1024 marks a landscape pick and 1023 a portrait pick, matching the
		        // codes chosen in `pickImage`.
		        forLand = requestCode == 1024;
		        
				String path = targetUri.toString();
				
		        if (path != null) {
		        	Intent intent = new Intent(Intent.ACTION_VIEW);
		        	
		        	intent.setClass(this, TSPicturePickerActivity.class);
		        	intent.putExtra("forland", forLand);
					intent.putExtra("bitmap", path);
					
					// The picker is not started here; it is queued as message 1000 and launched by
					// `onMessage`.
					postMessage(1000, intent, 0);
		        }
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (portBitmap != null) {
			portBitmap.recycle();
			portBitmap = null;
		}
		
		if (landBitmap != null) {
			landBitmap.recycle();
			landBitmap = null;
		}
	}

	@Override
	public void onIntChanged2(String key, int value) {
	}

	@Override
	public void onStringChanged2(String key, String value) {
	}

	@Override
	public void onReset(String key) {
	}

	@Override
	public void onBoolChanged(String key, boolean value) {
	}

	/**
	 * Plain clicks take the same path as view clicks, with no view.
	 */
	@Override
	public void onItemClicked(String key) {
		onItemViewClicked(key, null);
	}

	@Override
	public void onItemViewClicked(String key, View view) {
		// Keys other than the two background items are ignored.
		if (key == null)
			return;

		if (key.equals("port_bg"))
			showImageOptions(false);
		else if (key.equals("land_bg"))
			showImageOptions(true);
	}
	
	protected void pickImage(boolean forLand) {
		if (pickerOpen)
			return;
		
		pickerOpen = true;
		
		int intent_id = forLand ? 1024 : 1023;

		Intent i = new Intent();
		// The chooser is limited to `image/jpeg` content.
		i.setType("image/jpeg");
		i.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(i, "Select Picture"), intent_id); 
	}
	
	/**
	 * Deletes the stored image file for that orientation and ignores any failure. It then reloads
	 * so the preview clears if the file is gone.
	 */
	protected void removeImage(boolean forLand) {
		String path = SettingsStore.getSkinImagePath(this, forLand);
		
		try {
			File f = new File(path);
			
			f.delete();
		} catch (Exception e) {
		}
		
		ensureContainer();
	}
	
	/**
	 * When an image exists, item 0 of the dialog removes it and any other choice opens the
	 * chooser. Without an image the chooser opens directly.
	 */
	protected void showImageOptions(final boolean forLand) {
		if (forLand) {
			if (landBitmap != null) {
				Resources res = this.getResources();
				String[] items = new String[] {
					res.getString(R.string.title_picturepicker_remove_image), 
					res.getString(R.string.title_picturepicker_select_new) 
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.title_picturepicker_alert);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						if (which == 0) {
							removeImage(true);
						} else {
							pickImage(true);
						}
					}
				});

				builder.show();
				
				return;
			}
		} else {
			if (portBitmap != null) {
				Resources res = this.getResources();
				String[] items = new String[] {
					res.getString(R.string.title_picturepicker_remove_image), 
					res.getString(R.string.title_picturepicker_select_new) 
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.title_picturepicker_alert);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						if (which == 0) {
							removeImage(false);
						} else {
							pickImage(false);
						}
					}
				});

				builder.show();
				
				return;
			}
		}

		pickImage(forLand);
	}

	/**
	 * The old bitmaps are recycled before loading new ones. Either item or its view may be
	 * missing, for example before the list is built, and is then skipped.
	 */
	protected void ensureContainer() {		
		if (this.portBitmap != null) {
			this.portBitmap.recycle();
			this.portBitmap = null;
		}
		
		if (this.landBitmap != null) {
			this.landBitmap.recycle();
			this.landBitmap = null;
		}
		
		this.portBitmap = SettingsStore.loadSkinBackground(this, false);
		this.landBitmap = SettingsStore.loadSkinBackground(this, true);
		
		PreferenceItem item;

		item = this.findItem("port_bg");
		if (item != null) {
			TSSettingListItemWithImageButton view = (TSSettingListItemWithImageButton)item.view;

			if (view != null) {
				if (this.portBitmap != null)
					view.imageButton.setImage(new BitmapDrawable(this.portBitmap));
				else
					view.imageButton.setImage(null);
			}
		}

		item = this.findItem("land_bg");
		if (item != null) {
			TSSettingListItemWithImageButton view = (TSSettingListItemWithImageButton)item.view;

			if (view != null) {
				if (this.landBitmap != null)
					view.imageButton.setImage(new BitmapDrawable(this.landBitmap));
				else
					view.imageButton.setImage(null);
			}
		}
	}
}
