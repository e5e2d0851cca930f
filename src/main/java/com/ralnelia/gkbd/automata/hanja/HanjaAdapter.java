/*
 * Feeds HanjaCandidates to a list or grid view. Each row shows one candidate word and its meaning
 * in an item view inflated by resource name.
 */
package com.ralnelia.gkbd.automata.hanja;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnelia.gkbd.util.ResourceResolver;

public class HanjaAdapter extends BaseAdapter {
	private HanjaCandidates source;
	private Context context;
	
	public HanjaAdapter(Context context, HanjaCandidates source) {
		this.context = context;
		this.source = source;
	}
	
	/**
	 * Any exception from the source, including a null source, is reported as zero rows.
	 */
	@Override
	public int getCount() {
		try {
			return source.getCount();
		} catch(Exception ex) {}
		return 0;
	}
	
	@Override
	public Object getItem(int index) {
		try {
			source.getWord(index);
		} catch(Exception ex){}
		
		return null;
	}
	

	@Override
	public long getItemId(int index) {
		return index;
	}
	
	/**
	 * Reuses the recycled view when there is one and otherwise inflates a new one. The position is
	 * passed as both the position and the id, which the grid view later uses to find the item
	 * under a touch.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TSKorHanjaOneItemView itemView = (TSKorHanjaOneItemView)convertView;

		if(itemView == null) {
			itemView = (TSKorHanjaOneItemView)ResourceResolver.inflateLayoutByName(context, "tskorhanjaoneitem");
		}
		
		itemView.bind(source.getWord(position), source.getMeaning(position), position, position);
		
		return itemView;
	}
}
