/*
 * The base setting row. It finds a title and a subtitle TextView among its children, holds the row
 * key and a Callback, and offers overridable hooks (initViews, onClick2, setSubtitle, setEnabled)
 * for the typed rows. Each factory looks up a layout by name, casts the inflated root to its
 * class, runs initViews again and attaches the callback. The Callback is the bridge to storage:
 * its getters load a value with a default, and its on*Changed methods report edits.
 */
package com.ralnelia.gkbd.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnelia.gkbd.util.ResourceResolver;

public class TSSettingListItemWithNone extends LinearLayout {
	public TextView titleView, subtitleView;
	public String key;
	protected Callback callback;
	public ListView listView;
	public String subtitle;
	
	public TSSettingListItemWithNone(Context context, AttributeSet attrs) {
		super(context, attrs);
		// initViews is overridable, so a subclass's override runs here, before the subclass
		// constructor body.
		initViews();
	}
	protected void setCallback(Callback callback){
		this.callback = callback;
	}
	
	public static TSSettingListItemWithNone createNone(Context context, Callback callback){
		int layoutId = ResourceResolver.getInstance(context).getResourceId( "setting_list_cell_with_none", "layout");
		// The layout root must be this class or a subclass, or the cast throws ClassCastException.
		TSSettingListItemWithNone view = (TSSettingListItemWithNone) ResourceResolver.inflateLayout(context, layoutId);
		view.initViews();
		view.setCallback(callback);
		return view;
	}
	public void setListView(ListView listView){
		this.listView = listView;
	}
	public void setKey(String key){
		this.key = key;
	}	
	public String getKey(){
		return key;
	}
	// The first TextView found becomes the title, a later one the subtitle
	protected void initViews(){
		// Once a title is found, later calls return at once and keep the views already chosen.
		if(titleView != null)
			return ;
		int cCount = this.getChildCount();
		
		for(int i=0;i<cCount;i++){
			View view = this.getChildAt(i);
			
			// A nested row is set up first, and its title and subtitle are then reused as this
			// row's own.
			if( view instanceof TSSettingListItemWithNone ){
				TSSettingListItemWithNone view2 = (TSSettingListItemWithNone) view;
				view2.initViews();
				this.titleView = view2.titleView;
				this.subtitleView = view2.subtitleView;
			}else if( view instanceof LinearLayout ){
				
				LinearLayout layout = (LinearLayout)view;
				int cCount2 = layout.getChildCount();
				for(int j=0;j<cCount2;j++){
					View child2 = layout.getChildAt(j);
					if(child2 instanceof TextView){
						if(titleView == null)
							titleView = (TextView)child2;
						else
							subtitleView = (TextView)child2;
					}
				}
			}
		}
		
		// Direct TextView children are used only when the nested search found no title.
		if(titleView == null){
			for(int i=0;i<cCount;i++){
				View view = this.getChildAt(i);
				if( view instanceof TextView){
					if(titleView == null)
						titleView = (TextView)view;
					else
						subtitleView = (TextView)view;
				}
			}
		}
	}
	
	/**
	 * This does nothing by default, and subclasses override it with their click behaviour.
	 */
	public void onClick2(){	}
	
	public void setSubtitle(int resId){
		// A resource id that cannot be resolved leaves str null, which hides the subtitle.
		String str = null;
		try{
			str = getContext().getResources().getString(resId);
		}catch(Exception e){
		}
		this.setSubtitle(str);
	}
	
	public void setSubtitle(String title){
		// This field keeps the first non-null subtitle passed in, while later values only change
		// the view.
		if(this.subtitle == null)
			this.subtitle = title;
		
		if(subtitleView == null)
			return;
		// GONE rather than INVISIBLE lets an empty subtitle take no space in the row.
		if(title == null || title.length() <= 0){
			subtitleView.setText("");
			subtitleView.setVisibility(View.GONE);
		}else{
			subtitleView.setText(title);
			subtitleView.setVisibility(View.VISIBLE);
		}
	}
	
	public void setTitle(int resId){
		String str = null;
		try{
			str = getContext().getResources().getString(resId);
		}catch(Exception e){
		}
		this.setTitle(str);
	}
	
	public void setTitle(String title){
		try{
			// A null title is shown as empty, and a missing titleView is ignored through the
			// catch.
			if(title==null) title = "";
			this.titleView.setText(title);
		}catch(Exception e){}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Fixed colors replace any text color from the layout, and the disabled title and subtitle
		// share one value.
		int titleColor, tileColorDisabled, subtitleColor, subtitleColorDisabled;
		tileColorDisabled = 0xffe0e0e0;
		titleColor = enabled ? 0xff1e1e1e : tileColorDisabled;
		
		subtitleColorDisabled = 0xffe0e0e0;
		subtitleColor = enabled ? 0xff389d26 : subtitleColorDisabled;
		if(titleView != null){
			titleView.setEnabled(enabled);
			titleView.setTextColor(titleColor);
		}
		if(subtitleView != null){
			subtitleView.setEnabled(enabled);
			subtitleView.setTextColor(subtitleColor);
		}
	}
	
	
	/**
	 * The getters return the supplied default for an unset key. In the shown rows, onReset is sent
	 * from the select dialog's buttons, and onItemViewChanged passes the clicked view.
	 */
	public interface Callback {
		public int getIntValue(String key, int defaultValue);
		public String getStringValue(String key, String defaultValue);
		public boolean getBooleanValue(String key, boolean defaultValue);
		public void onIntChanged(String key, int value);
		public void onStringChanged(String key, String value);
		public void onBooleanChanged(String key, boolean value);
		public void onItemViewChanged(String key, View view);
		public void onReset(String key);
	}
}
