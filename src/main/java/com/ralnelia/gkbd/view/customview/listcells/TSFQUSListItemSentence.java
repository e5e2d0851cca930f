/*
 * Shows a TextRange's text in a list row and passes taps on up to two buttons to a
 * SentenceCallback, together with the bound item. inflate builds the row from a layout and then
 * runs setupListeners, which picks the title and the buttons out of the direct children. setItem
 * only shows text if that scan already found a title view, so it belongs after inflate.
 */
package com.ralnelia.gkbd.view.customview.listcells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnelia.gkbd.label.TextRange;
import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.view.customview.TSTextButton;

public class TSFQUSListItemSentence extends LinearLayout {
	/**
	 * Each method receives the row's current item, which is null if setItem was never called.
	 */
	public interface SentenceCallback {
		public void onFirstAction(TextRange item);
		public void onSecondAction(TextRange item);
	}
	
	public TextView titleView;
	public TSTextButton firstButton;
	public TSTextButton secondButton;
	public ListView listView;
	
	SentenceCallback callback;
	TextRange item;
	
	public TSFQUSListItemSentence(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * The item is stored before the title is set, so the buttons report it even if the text update
	 * fails. A null item throws on item.text, and the swallowed exception leaves the old text in
	 * place.
	 */
	public void setItem(TextRange item) {
		this.item = item;
		try {
			if (titleView != null)
				titleView.setText(item.text);
		} catch(Exception e) { }
	}
	
	public static TSFQUSListItemSentence inflate(Context context) {
		ResourceResolver r = ResourceResolver.getInstance(context);
		TSFQUSListItemSentence item = (TSFQUSListItemSentence)ResourceResolver.inflateLayout(context, 
				r.getResourceId("fqus_list_item_sentence", "layout"));
		item.setupListeners();
		return item;
	}
	
	public void setListView(ListView listView) {
		this.listView = listView;
	}
	
	/**
	 * Once a title view has been found, later calls return at once, so the children are not
	 * scanned again and the listeners are not attached again.
	 */
	protected void setupListeners() {
		if (titleView != null)
			return;
		
		// The first button found becomes the first action, the next one the second
		int n = getChildCount();
		for (int i = 0; i < n; i++) {
			View child = getChildAt(i);
			if (child instanceof TSTextButton) {
				// With three or more buttons, each later one overwrites secondButton, so the last
				// button in child order becomes the second action.
				if (firstButton == null)
					firstButton = (TSTextButton)child;
				else
					secondButton = (TSTextButton)child;
			} else if (child instanceof TextView) {
				titleView = (TextView)child;
			}
		}
		
		if (firstButton != null) {
			firstButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onFirstClick();
				}
			});
		}

		if (secondButton != null) {
			secondButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onSecondClick();
				}
			});
		}

	}
	
	public void setCallback(SentenceCallback callback) {
		this.callback = callback;
	}
	
	protected void onFirstClick() {
		if (callback != null)
			callback.onFirstAction(item);
	}

	protected void onSecondClick() {
		if (callback != null)
			callback.onSecondAction(item);
	}
}
