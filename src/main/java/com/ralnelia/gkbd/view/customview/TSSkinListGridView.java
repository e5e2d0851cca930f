/*
 * A GridView that reports item clicks itself. After the base touch handling, a release with no
 * scroll-state change since the last press is mapped to the visible cell under the finger, and
 * that cell goes to the item click listener.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.GridView;

import com.ralnelia.gkbd.view.customview.listcells.TSSkinListItemCell;

public class TSSkinListGridView extends GridView {
	
	private boolean scrolled = false;
	
	public TSSkinListGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll-state change, including a return to idle, marks the gesture as a
				// scroll, so its release will not click.
				scrolled = true;
			}
			
			@Override
			public void onScroll(AbsListView view, int first, int count, int total) {
			}
		});
	}
	
	/**
	 * Maps the point to an adapter position, then searches the visible children for the cell whose
	 * getPosition matches; every child is cast to TSSkinListItemCell.
	 */
	private TSSkinListItemCell findCellAt(int x, int y) {
		getScrollX();
		getScrollY();
		
		int pos = pointToPosition(x, y);
		
		int count = getChildCount();
		for (int i=0; i < count; i++) {
			TSSkinListItemCell itemCell = (TSSkinListItemCell) getChildAt(i);
			if (itemCell.getPosition() == pos) {
				return itemCell;
			}
		}
		
		return null;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean r = super.onTouchEvent(ev);
		
		int action = ev.getAction();
		int x = (int)ev.getX();
		int y = (int)ev.getY();
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Each new press clears the scroll mark set by the listener.
			scrolled = false;
			break;
			
		case MotionEvent.ACTION_MOVE:
			break;
			
		case MotionEvent.ACTION_UP:
			if (!scrolled) {
				TSSkinListItemCell itemCell = findCellAt(x, y);
				OnItemClickListener onItemClickListener = getOnItemClickListener();
				if (itemCell != null && onItemClickListener != null) {
					long time = System.currentTimeMillis();
					// The fourth argument, the row id in OnItemClickListener, receives the current
					// time in milliseconds.
					onItemClickListener.onItemClick(this, itemCell, itemCell.getPosition(), time);
				}
			}
			break;
			
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		
		return r;
	}
	
}
