/*
 * An integer setting row that reads its value through the Callback in bind, shows it by filling
 * the subtitle template through ValueFormatter, and reports each change with onIntChanged.
 * useExLayout is never reassigned in this class, so createForInt always inflates the "_ex" layout,
 * the SeekBar drives changes, and onClick2 returns before opening the level dialog.
 */
package com.ralnelia.gkbd.framework.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.util.ValueFormatter;
import com.ralnelia.gkbd.view.popup.LevelDialogBuilder;

public class TSSettingListItemForInt extends TSSettingListItemWithNone implements LevelDialogBuilder.LevelCallback {
	/**
	 * Private and never reassigned here, so it stays true; it picks the layout name and turns off
	 * the dialog path in onClick2.
	 */
	private static boolean useExLayout = true;
	ValueFormatter range;
	int value;
	String subtitleTemplate;
	AlertDialog dialog;
	String dlgTitle;
	Drawable dlgIcon;
	
	SeekBar seekBar;
	public TSSettingListItemForInt(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		// initViews can run several times (super constructor, this constructor, createForInt), and
		// the guard stops rescanning once a SeekBar is found.
		if(seekBar != null)
			return;
		int cCount = this.getChildCount();
		// Only direct children are searched, and if several are SeekBars the last one wins.
		for(int i=0;i<cCount;i++){
			View view = this.getChildAt(i);
			if( view instanceof SeekBar )
				seekBar = (SeekBar)view;
		}
	}
	
	public static TSSettingListItemForInt createForInt(Context context, Callback callback){
		int layoutId = ResourceResolver.getInstance(context).getResourceId( useExLayout ? "setting_list_cell_for_int_ex" : "setting_list_cell_for_int", "layout");
		TSSettingListItemForInt view = (TSSettingListItemForInt) ResourceResolver.inflateLayout(context, layoutId);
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

	public void bind(String key, ValueFormatter range){
		super.setKey(key);
		this.range = range;
		// Any exception here is swallowed. Without a callback, value keeps what it had (0 at
		// first), and range.minimum is the default for an unset key.
		try{
			if(callback != null)
				value =  callback.getIntValue(key, range.minimum );
			refreshSubtitle();
		}catch(Exception e){}
		
		if(seekBar != null){
			seekBar.setMax(range.maximum);
			// The progress is set before the listener is attached, so loading the stored value
			// does not call onIntChanged.
			seekBar.setProgress(value);
			// All three listener methods feed setValue, so touch start, every drag step and touch
			// end each report the current progress.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					int value = seekBar.getProgress();
					setValue(value);
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					int value = seekBar.getProgress();
					setValue(value);
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					setValue(progress);
				}
			});
		}
	}
	@Override
	public void setSubtitle(String subtitle) {
		super.setSubtitle(subtitle);
		// The first subtitle given becomes the template, and later calls keep it. refreshSubtitle
		// calls super.setSubtitle directly so that filled-in text never replaces the template.
		if(subtitleTemplate == null){
			subtitleTemplate = subtitle;
			refreshSubtitle();
		}
	}
	protected void refreshSubtitle(){
		if(subtitleView == null)
			return;
		if(range != null){
			String value2 = useExLayout
					? range.replacePlaceholder(subtitleTemplate, value)
					: range.replacePlaceholder(subtitleTemplate, value);
			super.setSubtitle(value2);
		}else{
			super.setSubtitle(subtitleTemplate);
		}
	}
	
	protected void setValue(int value){
		this.value = value;
		refreshSubtitle();
		if(callback != null)
			callback.onIntChanged(key, value);
	}
	@Override
	public void onClick2() {
		if(useExLayout)
			return;
		if(dialog != null){
			if(dialog.isShowing())
				dialog.dismiss();
			dialog = null;
		}
		// The level dialog spans 0 to range.maximum and opens at the current value.
		LevelDialogBuilder builder = new LevelDialogBuilder(getContext(), 0, value, range.maximum);
		// The row's title text is read once and kept in dlgTitle for later dialogs.
		if(dlgTitle == null)
			dlgTitle = titleView.getText().toString();
		if(dlgIcon != null)
			builder.setIcon(dlgIcon);
		builder.setTitle(dlgTitle);
		builder.setCallback(this);
		dialog = builder.show();
	}


	@Override
	public void onLevelChanged(LevelDialogBuilder builder, int level) {
		// This does the same as setValue for a level picked in the dialog.
		this.value = level;
		refreshSubtitle();
		if(callback != null)
			callback.onIntChanged(key, value);
	}

	@Override
	public String formatValue(int value) {
		// If range is null or formatting throws, the plain decimal string is returned, for example
		// 5 gives "5".
		try{
			return range.formatValue(value);
		}catch (Exception e) {
			return String.valueOf(value);
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if(seekBar != null)
			seekBar.setEnabled(enabled);
	}
}
