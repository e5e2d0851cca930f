/*
 * A setting row with a TSImageButton child whose clicks are passed to the Callback as
 * onItemViewChanged, with the row's key and the button.
 */
package com.ralnelia.gkbd.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.view.customview.TSImageButton;

public class TSSettingListItemWithImageButton extends TSSettingListItemWithNone {
	public TSImageButton imageButton;
	
	public TSSettingListItemWithImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	public void setViewTag(int tag){
		// This is ignored when the layout has no TSImageButton.
		if(imageButton != null)
			imageButton.setViewTag(tag);
	}
	
	public static TSSettingListItemWithImageButton createWithImageButton(Context context, Callback callback){
		int layoutId = ResourceResolver.getInstance(context).getResourceId("setting_list_cell_with_imagebutton", "layout");
		TSSettingListItemWithImageButton view = (TSSettingListItemWithImageButton) ResourceResolver.inflateLayout(context, layoutId);
		view.initViews();
		view.setCallback(callback);
		return view;
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		
		// Unlike the sibling rows there is no early-return guard, so every initViews call rescans
		// the children, keeps the last TSImageButton and installs a new click listener.
		int cCount = this.getChildCount();
		for(int i=0;i<cCount;i++){
			View view = this.getChildAt(i);
			if( view instanceof TSImageButton )
				imageButton = (TSImageButton)view;
		}
		if(imageButton == null)
			return;
		
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// callback and key are read when the click happens, so values set after initViews
				// still apply.
				if(callback != null)
					callback.onItemViewChanged(key, imageButton);
			}
		});
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if(imageButton != null)
			imageButton.setEnabled(enabled);
	}
}
