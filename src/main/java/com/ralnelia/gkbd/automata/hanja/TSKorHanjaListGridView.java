/*
 * Grid of hanja candidates that turns a tap into an item click by itself. A scroll listener marks
 * any scroll, a touch down clears that mark, and a touch up with no scroll finds the item view
 * under the finger and calls the click listener with the current time as the id.
 */
package com.ralnelia.gkbd.automata.hanja;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

public class TSKorHanjaListGridView extends GridView {
	private boolean scrolled = false;
	public TSKorHanjaListGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Any change of scroll state during a gesture suppresses the click when the finger lifts.
		setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				scrolled = true;
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, 
					int visibleItemCount, int totalItemCount) { }
		});
	}
	
	/**
	 * Converts the point to an adapter position, then searches the visible children for the item
	 * view bound to that position; returns null when none matches.
	 */
	private TSKorHanjaOneItemView itemAt(int x, int y) {
		int scrollX = getScrollX();
		int scrollY = getScrollY();
		int pos;
		TSKorHanjaOneItemView itemView;
		int count;
		
		pos = pointToPosition(x, y);		
		count = getChildCount();
		
		for(int i = 0 ; i < count ; i++) {
			itemView = (TSKorHanjaOneItemView)getChildAt(i);
			
			if(itemView.getPosition() == pos) {
				return itemView;
			}
		}
		
		return null;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean f = super.onTouchEvent(event);
		
		int action = event.getAction();
		int x = (int)event.getX();
		int y = (int)event.getY();
		
		switch(action) {
		case MotionEvent.ACTION_DOWN :
			scrolled = false;
			break;
		// The timestamp passed as the id is what HanjaPopup checks against a 100 ms window before
		// accepting the click.
		case MotionEvent.ACTION_UP :
			if(!scrolled) {
				TSKorHanjaOneItemView itemView = itemAt(x, y);
				AdapterView.OnItemClickListener listener = getOnItemClickListener();
				
				if(itemView != null && listener != null) {
					long time = System.currentTimeMillis();
					listener.onItemClick(this, itemView, itemView.getPosition(), time);
				}
			}
			break;
		}
		
		return f;
	}
}
