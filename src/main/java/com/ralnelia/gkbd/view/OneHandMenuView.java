/*
 * A white two-row list that offers right-hand and left-hand one-hand modes, and passes the tapped
 * row's mode string to the listener. The parallel arrays labels, modes and icons share positions,
 * so the adapter and the click handler both index them by list position. Icon size, text padding
 * and text size are static: they are computed once from the screen size and then reused by every
 * row built afterwards.
 */
package com.ralnelia.gkbd.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.util.DimenUtils;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.input.koreanlite.R;

public class OneHandMenuView extends ListView {
	
	/**
	 * listener for mode selected 
	 */
	public interface OnModeSelectedListener {
		void onModeSelected(String mode);
	}
	
	/**
	 * MenuItemView reads these values when it builds a row, and they stay zero until initSizes has
	 * run once.
	 */
	private static int iconSize;
	private static int textPadding;
	private static float textSize;
	
	private String[] labels;
	private String[] modes;
	private Drawable[] icons;
	
	private OnModeSelectedListener listener;
	private MenuAdapter adapter;
	
	/**
	 * constructor
	 */
	public OneHandMenuView(Context context, OnModeSelectedListener listener) {
		super(context);

		this.setBackgroundColor(0xFFFFFFFF);
		this.listener = listener;
		
		this.labels = new String[2];
		this.modes = new String[2];
		this.icons = new Drawable[2];
		
		// check mode item info
		modes[0] = "one_hand_right";
		modes[1] = "one_hand_left";
		Resources r = context.getResources();
		labels[0] = r.getString(R.string.option_onehand_right);
		labels[1] = r.getString(R.string.option_onehand_left);
		
		icons[0] = r.getDrawable(R.drawable.menu_icon_righthandmode);
		icons[1] = r.getDrawable(R.drawable.menu_icon_lefthandmode);
		
		// set adapter
		adapter = new MenuAdapter(this);
		this.setAdapter(adapter);
		
		// set click listener
		OnItemClickListener clickListener = new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if( OneHandMenuView.this.listener != null ) {
					// position indexes modes directly because the adapter lists labels in the same
					// order.
					OneHandMenuView.this.listener.onModeSelected(OneHandMenuView.this.modes[position]);
				}
			}
		};
		this.setOnItemClickListener(clickListener);
		
		// init sizes
		this.initSizes();
	}
	
	/**
	 * init sizes by screen size
	 */
	private void initSizes()
	{
		// A nonzero textSize marks the sizes as already computed, so later instances skip this
		// work.
		if( OneHandMenuView.textSize != 0.0f ) {
			return;
		}
		Paint p = new Paint();
		
		Rect r = DisplayInfo.getInstance(getContext()).getScreenRect();
		
		// Worked through for a 1080 by 1920 screen: defaultWidth = 648, iconSize = 92, textPadding
		// = 9, and the text must fit within 491.2 by 82.8 pixels.
		float defaultWidth = Math.min(r.width(), r.height()) * 0.6f;
		iconSize = (int)(defaultWidth / 7);
		textPadding = (int)(iconSize / 10.0f);
		
		float fittingWidth = defaultWidth * 0.9f - iconSize;
		float fittingHeight = iconSize * 0.9f;
		
		// search proper size from labels
		textSize = DrawUtils.searchTextSize(p, labels[0], fittingWidth, fittingHeight);
		
		// bind passes this value to TextView.setTextSize(float), which takes scaled pixels, hence
		// the pxToSp step.
		textSize = DimenUtils.pxToSp(textSize);
	}
	
	/**
	 * adapter class
	 */
	static class MenuAdapter extends BaseAdapter {
		OneHandMenuView owner;
		
		public MenuAdapter(OneHandMenuView owner) {
			this.owner = owner;
		}
		
		@Override
		public int getCount() {
			// The row count comes from labels, which holds two entries.
			return owner.labels.length;
		}

		@Override
		public Object getItem(int position) {
			return owner.labels[position];
		}

		@Override
		public long getItemId(int position) {
			return (long)position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuItemView itemView = null;
			// A recycled row is reused when it is a MenuItemView, and bind then resets its icon,
			// text and text size.
			if (convertView != null && convertView instanceof MenuItemView) {
				itemView = (MenuItemView) convertView;
			} else {
				itemView = new MenuItemView(owner.getContext());
			}
			itemView.bind(owner.icons[position], (String)getItem(position));
			return itemView;
		}
	}
	
	/**
	 * menu item row
	 */
	static class MenuItemView extends LinearLayout {
		private ImageView icon;
		private TextView label;
		
		public MenuItemView(Context context) {
			super(context);
			
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setPadding(5, 10, 5, 10);
			this.setBackgroundColor(0x00000000);
			
			icon = new ImageView(context);
			
			label = new TextView(context);
			
			icon.setBackgroundColor(0x00000000);
			label.setBackgroundColor(0x00000000);
			label.setTextColor(0xFF000000);

			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
			iconParams.gravity = Gravity.CENTER_VERTICAL;
			this.addView(icon, iconParams);
			
			// Zero width with weight 1 lets the label take all the space left after the icon.
			LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
			labelParams.gravity = Gravity.CENTER_VERTICAL;
			labelParams.weight = 1;
			label.setPadding(textPadding, 0, 0, 0);
			this.addView(label, labelParams);
		}
		
		public void bind(Drawable newIcon, String newLabel) {
			icon.setImageDrawable(newIcon);
			label.setTextSize(textSize);
			label.setText(newLabel);
			this.requestLayout();
		}
	}
}
