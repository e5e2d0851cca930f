/*
 * A boolean setting row whose state lives in a CheckBox child. A row click goes through onClick2
 * to toggle, and every change made through setChecked is reported with onBooleanChanged.
 */
package com.ralnelia.gkbd.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import com.ralnelia.gkbd.util.ResourceResolver;

public class TSSettingListItemWithCheckBox extends TSSettingListItemWithNone {
	public CheckBox checkBox;
	
	public TSSettingListItemWithCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	public static TSSettingListItemWithCheckBox createWithCheckBox(Context context, Callback callback){
		int layoutId = ResourceResolver.getInstance(context).getResourceId( "setting_list_cell_with_check", "layout");
		TSSettingListItemWithCheckBox view = (TSSettingListItemWithCheckBox) ResourceResolver.inflateLayout(context, layoutId);
		view.initViews();
		view.setCallback(callback);
		return view;
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		if(checkBox != null)
			return;
		int cCount = this.getChildCount();
		for(int i=0;i<cCount;i++){
			View view = this.getChildAt(i);
			if( view instanceof CheckBox )
				checkBox = (CheckBox)view;
		}
		// The box itself is made non-clickable, so changes come only through onClick2, setChecked
		// or bind.
		if(checkBox != null)
			checkBox.setClickable(false);
	}
	
	public void bind(String key, boolean defaultChecked){
		super.setKey(key);
		// Without a checkbox, bind only records the key.
		if(checkBox == null)
			return ;
		try{
			if(callback != null)
				defaultChecked =  callback.getBooleanValue(key, defaultChecked);
			// bind updates the box without calling notifyChecked, so loading the stored value is
			// not written back.
			if(checkBox.isChecked() != defaultChecked)
				checkBox.setChecked(defaultChecked);
		}catch(Exception e){}
	}
	
	public void setChecked(boolean value){
		try{
			if(checkBox.isChecked() != value)
				checkBox.setChecked(value);
			// The change is reported even when the box already had the value. If checkBox is null,
			// the exception is swallowed and nothing is reported.
			notifyChecked(value);
		}catch(Exception e){}
	}
	
	public void toggle(){
		setChecked( ! isChecked() );
	}
	
	public boolean isChecked(){
		try{
			return checkBox.isChecked();
		}catch(Exception e){
			// The result is false when there is no checkbox.
			return false;
		}
	}
	
	protected void notifyChecked(boolean value){
		// Both a key and a callback are needed before anything is reported.
		if(key != null && callback != null)
			callback.onBooleanChanged(key, value);
	}
	
	@Override
	public void onClick2() {
		toggle();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if(checkBox != null)
			checkBox.setEnabled(enabled);
	}
}
