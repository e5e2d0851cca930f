/*
 * Shows hanja candidates in a popup placed exactly over an anchor view. show() loads the saved
 * display mode, sizes the grid's columns, and attaches the adapter and click handling. A click on
 * a grid item reaches onItemClick, which passes the candidate index and mode to the listener. The
 * button strip changes the mode, which is saved to settings, or closes the popup.
 */
package com.ralnelia.gkbd.automata.hanja;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.ResourceResolver;

public class HanjaPopup extends PopupWindow implements 
AdapterView.OnItemClickListener, TSKorHanjaButtonSet.ButtonSetCallback {		
	private View anchor;
	
	private Context context;
	private PopupListener listener;
	private HanjaCandidates candidates;
	
	private TSKorHanjaListGridView gridView;
	private TSKorHanjaButtonSet buttonSet;
	private int mode;
	
	public interface PopupListener {
		public void onSelect(HanjaCandidates candidates, int index, int mode);
	}
	
	public HanjaPopup(Context context, View anchor, PopupListener listener) {
		super(context);
		
		this.context = context;
		this.anchor = anchor;
		this.listener = listener;
		
		// Finds the grid and the button strip among the direct children of the inflated content by
		// their types.
		ViewGroup content = ResourceResolver.inflateLayoutByName(context, "tskorhanjapoupcontent");
		View v;
		int count = content.getChildCount();
		
		for(int i = 0 ; i < count ; i++) {
			v = content.getChildAt(i);
			
			if(v instanceof TSKorHanjaListGridView) {
				gridView = (TSKorHanjaListGridView)v;
			} else if(v instanceof TSKorHanjaButtonSet) {
				buttonSet = (TSKorHanjaButtonSet)v;
			}
		}
		
		buttonSet.setCallback(this);
		
		setTouchable(true);
		setBackgroundDrawable(null);
		setContentView(content);
	}
	
	public void hide() {
		if(isShowing()) {
			dismiss();
		}
	}
	
	public void onHidden() { }

	@Override
	public void onItemClick(AdapterView<?> parentView, View view,
			int position, long id) {
		
		// For a one-character query outside the Hangul syllable range 44032–55203, the mode is
		// forced to 0 for this selection.
		int charMode = mode;
		String text;
		char ch;
		
		text = candidates.getText();		
		if(text.length() == 1) {
			ch = text.charAt(0);
			if(ch < 44032 || ch > 55203)
				charMode = 0;
		}
		
		// The grid view sends the current time as the id. A click arriving with the adapter's id,
		// which is the position, gives a very large difference and is ignored, so only the grid's
		// own touch dispatch selects an item.
		long timeDiff = System.currentTimeMillis() - id;
		if(timeDiff > -1 && timeDiff < 100)
			listener.onSelect(candidates, position, charMode);
	}

	public void show(HanjaCandidates candidates) {
		this.candidates = candidates;
		
		SettingsStore settings = SettingsStore.getInstance(context);
		HanjaAdapter adapter = new HanjaAdapter(context, candidates);
		
		mode = settings.getInt("kor_hanja_mode", 0);
		
		if(buttonSet != null) {
			buttonSet.setCurMode(mode);
		}
		
		if(gridView != null) {
			DisplayInfo di = DisplayInfo.getInstance(context);
			int maxColumns = 5;
			
			if(di.isTablet())
				 maxColumns = 8;
			
			// The column count shrinks as the query gets longer. For example, 5 base columns with
			// a 3-character query gives 5/3+1 = 2, and a tablet's 8 with a 2-character query gives
			// 8/2+1 = 5.
			int colWords = candidates.getText().length();
			if(colWords > 1) {
				maxColumns = (maxColumns / colWords) + 1;
			}
			
			if(maxColumns < 1)
				maxColumns = 1;
			
			gridView.setNumColumns(maxColumns);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(this);
			adapter.notifyDataSetChanged();
		}
		
		// The popup takes the anchor's position in its window and its size, with the size rounded
		// up to whole pixels.
		float width = anchor.getWidth(); 
		float height = anchor.getHeight();
		int loc[] = DrawUtils.getLocationInWindow(anchor);
		float x = loc[0];
		float y = loc[1];	

		x += 0;
		y += 0;
		
		// An already visible popup is moved and resized in place; otherwise its size is set before
		// it is shown.
		if(isShowing()) {
			update((int)x, (int)y, (int)(width + 0.99f), (int)(height + 0.99f));	
		} else {
			setWidth((int)(width + 0.99f));
			setHeight((int)(height + 0.99f));
			
			showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, (int)x, (int)y);
		}
						
		if(gridView != null)
			gridView.requestFocus();
	}

	@Override
	public void onClose() {
		hide();
	}

	/**
	 * Stores the mode chosen on the button strip so that the next click and the next show() use
	 * it.
	 */
	@Override
	public void onSelect(int mode) {
		this.mode = mode;
		SettingsStore.getInstance(context).putInt("kor_hanja_mode", this.mode);
	}
}
