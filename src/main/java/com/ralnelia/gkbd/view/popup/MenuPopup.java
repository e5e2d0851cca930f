/*
 * Shows a touchable popup menu just above a key, holding a MenuView that draws the entries and
 * handles their selection. Entries are collected with addItem. showAt then sizes the popup from
 * the entry count and fixed gaps, passes the entries and geometry to the view, and shows or moves
 * the window. Selections reach the ItemSelectListener set on the view.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.util.DimenUtils;
import com.ralnelia.gkbd.util.DrawUtils;

import java.util.ArrayList;

public class MenuPopup extends PopupWindow {
	public MenuPopup(Context context, View anchor) {
		super(context);
		
		this.context = context;
		
		// The gaps and row height are fixed in dp and converted once, at construction.
		this.topGap = (int)DimenUtils.dpToPx(30);
		this.bottomGap = (int)DimenUtils.dpToPx(10);
		this.rowHeight = (int)DimenUtils.dpToPx(45);
		
		DisplayInfo dinfo = DisplayInfo.getInstance(context);
		items = null;
		
		this.anchor = anchor;
		
		Rect rc = dinfo.getScreenRect();
		// The width is 80% of the shorter screen side, for example 1080 × 8 / 10 = 864 px, so the
		// menu has the same width in both orientations.
		this.maxWidth = Math.min(rc.width(), rc.height());
		this.maxWidth = maxWidth * 8 / 10;
		
		setTouchable(true);
		setBackgroundDrawable(null);
		
		contentView = new MenuView(this.context, anchor);
		setContentView(contentView);
	}
	
	public void setOnItemSelectedListener(ItemSelectListener listener) {
		contentView.setListener(listener);
	}
	
	public void addItem(int type, int id, int textId) {
		MenuItem item = new MenuItem(context, type, id, textId);
		if (items == null) {
			items = new ArrayList<MenuItem>();
		}
		items.add(item);
	}
	
	/**
	 * Returns 0 when no entry has been added yet.
	 */
	public int getItemCount() {
		try {
			return items.size();
		}
		catch (Exception e)	{
		}
		
		return 0;
	}
	
	//
	// properties
	//
	private Context context;
	private ArrayList<MenuItem> items;
	
	private MenuView contentView;
	
	private View anchor;
	
	private int rowHeight;
	private int topGap;
	private int bottomGap;
	
	private int maxWidth;

	//
	// event listener
	//
	public interface ItemSelectListener {
		void onItemSelected(int type);
	}
	
	//
	// visibility
	//
	public void showAt(KeyDefinition keyDef, boolean state, boolean showIcon) {
		// The badge flag is reset on every call and is only set again when the menu is being
		// shown.
		contentView.showIcon = false;
		
		if (state) {
			contentView.showIcon = showIcon;
			
			Rect rc = keyDef.getBounds();
			int contentWidth = maxWidth;
			// Adding both gaps to the row total leaves count × rowHeight for MenuView to
			// divide among the rows.
			int contentHeight = getItemCount() * rowHeight + topGap + bottomGap;
			int[] offset = DrawUtils.getLocationInWindow(anchor);
			// The popup sits 3 px right of the key's left edge, and its bottom overlaps the key
			// top by 10 px. With a key top of 500, three 90 px rows and gaps of 60 and 20, the
			// height is 350 and y = 500 - 350 + 10 = 160.
			int x = rc.left;
			int y = rc.top;
			x += 3;
			y = y - contentHeight + 10;
			x += offset[0];
			y += offset[1];
			
			// The view gets the entries and geometry on every show, so entries added since the
			// last show are included.
			contentView.setItems(items, contentWidth, contentHeight, topGap, bottomGap);
			
			if (isShowing()) {
				update(x, y, contentWidth, contentHeight);
			}
			else {
				setWidth(contentWidth);
				setHeight(contentHeight);
				showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x, y);
			}
        }
		else {
			if (isShowing()) {
				dismiss();
			}
		}
	}
}
