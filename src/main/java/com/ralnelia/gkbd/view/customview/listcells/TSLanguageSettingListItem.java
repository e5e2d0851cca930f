/*
 * A settings row holding a check box and an optional text button, reporting through the inherited
 * callback under the row's key. initViews picks both out of the direct children. A change of the
 * box reports the new boolean and then the box itself, a button tap reports the button, and a
 * click on the row toggles the box through onClick2.
 */
package com.ralnelia.gkbd.view.customview.listcells;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ralnelia.gkbd.framework.view.TSSettingListItemWithNone;
import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.view.customview.TSTextButton;

public class TSLanguageSettingListItem extends TSSettingListItemWithNone {	
	public CheckBox checkBox;
	public TSTextButton button;
	
	public TSLanguageSettingListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		
		if (checkBox != null)
			return;
		
		int n = getChildCount();
		for (int i = 0; i < n; i++) {
			View child = getChildAt(i);
			if (child instanceof CheckBox)
				checkBox = (CheckBox)child;
			else if (child instanceof TSTextButton)
				button = (TSTextButton)child;
		}
		
		if (checkBox != null) {
			checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Fires for every change of the box, including changes made through
					// setChecked.
					notifyChanged(isChecked);
					
					if (callback != null)
						callback.onItemViewChanged(TSLanguageSettingListItem.this.key, checkBox);
				}
			});
		}
		
		if (button != null) {
			ResourceResolver r = ResourceResolver.getInstance(getContext());
			Drawable d1 = r.getDrawableByName("btn_default", null);
			Drawable d2 = r.getDrawableByName("btn_default_over", null);
			button.setStateDrawables(d1, d2);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null)
						callback.onItemViewChanged(TSLanguageSettingListItem.this.key, button);
				}
			});
		}
	}
	
	/**
	 * When the value differs, checkBox.setChecked fires the listener, which reports the change,
	 * and the explicit call below reports it again. When the value already matches, only the
	 * explicit call reports. Without a check box the NullPointerException is swallowed and nothing
	 * is reported.
	 */
	public void setChecked(boolean value) {
		try {
			if (checkBox.isChecked() != value)
				checkBox.setChecked(value);
			notifyChanged(value);
		} catch(Exception e) { }
	}
	
	public void toggle() {
		setChecked(!isChecked());
	}
	
	/**
	 * Returns false when no check box was found.
	 */
	public boolean isChecked() {
		try {
			return checkBox.isChecked();
		} catch(Exception e) {
			return false;
		}
	}

	protected void notifyChanged(boolean value) {
		// A row without a key reports no boolean changes, although the box listener still sends
		// onItemViewChanged.
		if (key == null)
			return;
		if (callback != null)
			callback.onBooleanChanged(key, value);
	}

	@Override
	public void onClick2() {
		toggle();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (checkBox != null)
			checkBox.setEnabled(enabled);
	}
}
