/*
 * A single-choice setting row. bind loads the selected option value through the Callback, and
 * refreshSubtitle puts the matching option's label into the subtitle template. onClick2 opens a
 * SelectOneDialog that asks this row for the item count, the labels and the default index. A
 * picked index is stored as the option value and reported with onStringChanged.
 */
package com.ralnelia.gkbd.framework.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.ralnelia.gkbd.pref.PrefOption;
import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.view.popup.SelectOneDialog;

import java.util.ArrayList;

public class TSSettingListItemForSelect extends TSSettingListItemWithNone implements SelectOneDialog.SelectOneListener {
	String subtitleTemplate;
	AlertDialog dialog;
	ArrayList<PrefOption> items;
	String selectedKey;
	String dlgTitle;
	Drawable dlgIcon;
	
	public TSSettingListItemForSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public static TSSettingListItemForSelect createForSelect(Context context, Callback callback){
		int layoutId = ResourceResolver.getInstance(context).getResourceId("setting_list_cell_for_select", "layout");
		TSSettingListItemForSelect view = (TSSettingListItemForSelect) ResourceResolver.inflateLayout(context, layoutId);
		view.initViews();
		view.setCallback(callback);
		return view;
	}
	
	public void setDlgTitle(String title){
		this.dlgTitle = title;
	}
	public void setDlgIcon(Drawable icon){
		this.dlgIcon = icon;
	}
	public void bind(String key, String defaultValue, ArrayList<PrefOption> items){
		super.setKey(key);
		this.items = items;
		try{
			if(callback != null)
				selectedKey = callback.getStringValue(key, defaultValue);
			refreshSubtitle();
		}catch(Exception e){}
	}
	@Override
	public void setSubtitle(String subtitle) {
		super.setSubtitle(subtitle);
		if(subtitleTemplate == null){
			subtitleTemplate = subtitle;
			refreshSubtitle();
		}
	}
	protected void refreshSubtitle(){
		if(subtitleView == null)
			return;
		String value = labelForKey(selectedKey);
		// A missing template or an unmatched key hides the subtitle, because
		// super.setSubtitle(null) sets it to GONE.
		if(subtitleTemplate != null && value != null){
			// For example, the template "Mode: ##_value_##" with the label "Fast" gives "Mode:
			// Fast". The label is used as a regex replacement string, so replaceFirst interprets a
			// $ or \ in it instead of copying it.
			String value2 = subtitleTemplate.replaceFirst("##_value_##", value);
			super.setSubtitle(value2);
		}else{
			super.setSubtitle(null);
		}
	}
	
	protected int indexOfKey(String key){
		// The result is -1 when items is null, when the key is absent, or when an option with a
		// null value is reached before a match, because the NullPointerException is caught.
		try{
			int cnt = items.size();
			
			for(int i=0;i<cnt;i++){
				PrefOption item = items.get(i);
				if( item.value.equals(key) )
					return i;
			}
		}catch(Exception e){ }
		return -1;
	}
	
	protected String labelForKey(String key){
		try{
			int cnt = items.size();
			
			for(int i=0;i<cnt;i++){
				PrefOption item = items.get(i);
				if( item.value.equals(key) )
					return item.resolveLabel(getContext());
			}
		}catch(Exception e){ }
		return null;
	}
	
	@Override
	public void onClick2() {
		if(dialog != null){
			if(dialog.isShowing())
				dialog.dismiss();
			dialog = null;
		}
		
		if(dlgTitle == null)
			dlgTitle = titleView.getText().toString();
		
		SelectOneDialog builder = new SelectOneDialog(getContext(), this, true, this).setTitle(dlgTitle);
		// The negative button uses the platform's "OK" string, and its click goes to
		// onNegativeClick.
		builder.setNegativeText(getContext().getResources().getString(android.R.string.ok));
		if(dlgIcon != null){
			builder.setIcon(dlgIcon);
		}
		dialog = builder.buildDialog();
	}

	@Override
	public void onItemSelected(int index) {
		// A negative index only closes the dialog, leaving the selection and the stored value
		// unchanged.
		if(index < 0){
			if(dialog != null){
				if(dialog.isShowing())
					dialog.dismiss();
				dialog = null;
			}
			return;
		}
		// The option value is stored, not the index, and indexOfKey maps it back to the default
		// selection when the dialog reopens.
		selectedKey = items.get(index).value;
		refreshSubtitle();
		if(callback != null)
			callback.onStringChanged(key, selectedKey);
	}

	@Override
	public int getSelectOneDlgItemCount() {
		try{
			return items.size();
		}catch(Exception e){
			return 0;
		}
	}

	@Override
	public int getSelectOneDlgDefaultSelection() {
		return indexOfKey(selectedKey);
	}

	@Override
	public String getItemText(int index) {
		try{
			return items.get(index).resolveLabel(getContext());
		}catch(Exception e){
			return null;
		}
	}

	@Override
	public void onNegativeClick() {
		// Both buttons report onReset for this key and drop the dialog reference, so the next
		// onClick2 builds a fresh dialog.
		if(callback != null)
			callback.onReset(key);
		dialog = null;
	}
	@Override
	public void onPositiveClick(int index) {
		dialog = null;
		if(callback != null)
			callback.onReset(key);
	}
}
