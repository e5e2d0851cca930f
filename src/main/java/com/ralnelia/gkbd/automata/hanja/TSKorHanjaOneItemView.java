/*
 * Cell showing one hanja candidate and its reading in two text children, remembering the adapter
 * position and id it was last bound to. Position and id start at -1 until bind is called.
 */
package com.ralnelia.gkbd.automata.hanja;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TSKorHanjaOneItemView extends RelativeLayout {
	private String hanja, reading;
	private TextView hanjaView;
	private TextView readingView;
	private int position;
	private long itemId;
	
	public TSKorHanjaOneItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		hanja = null;
		reading = null;
		hanjaView = null;
		readingView = null;
		position = -1;
		itemId = -1;
	}
	
	public int getPosition() {
		return position;
	}
	
	public long getItemID() {
		return itemId;
	}
		
	public void bind(String hanja, String reading, int position, long id) {
		this.hanja = hanja;
		this.reading = reading;
		this.position = position;
		itemId = id;

		// The two text views are found once, on the first bind: the first TextView child shows the
		// hanja and the second shows the reading. Any later TextViews are ignored.
		if(hanjaView == null) {
			int count = getChildCount();
			View v;
			
			for(int i = 0 ; i < count ; i++) {
				v = getChildAt(i);
				if(v instanceof TextView) {
					if(hanjaView == null) {
						hanjaView = (TextView)v;
					} else if(readingView == null) {
						readingView = (TextView)v;
					}
				}
			}
		}
			
		if(hanjaView != null) {
			hanjaView.setTextColor(0xFFFFFFFF);
			hanjaView.setVisibility(VISIBLE);
			
			// A null hanja leaves the previous text in place, while a null reading clears its view
			// to an empty string.
			if(this.hanja != null) {
				hanjaView.setText(hanja);
			}
		}
		
		if(readingView != null) {
			readingView.setTextColor(0xFFFFFFFF);
			readingView.setVisibility(VISIBLE);
			
			if(this.reading != null) {
				readingView.setText(reading);
			} else {
				readingView.setText("");
			}
		}
	}	
		
}
