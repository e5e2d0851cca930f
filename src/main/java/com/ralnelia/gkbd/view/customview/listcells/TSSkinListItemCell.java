/*
 * Lays out a skin row's preview, spinner, title, tag image and two buttons found by tag, and
 * passes button taps to a SkinItemCellCallback as an action kind. Views are looked up at
 * construction and again when inflation finishes, and each lookup reattaches the click listeners.
 * Icon-loaded notifications are debounced through a handler and replayed into onSkinUpdated. That
 * refreshes the preview only when the item's title matches the bound AppItem's title.
 */
package com.ralnelia.gkbd.view.customview.listcells;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnelia.gkbd.skin.AppItem;
import com.ralnelia.gkbd.skin.Skin;
import com.ralnelia.gkbd.view.customview.TSImageButton;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;
import com.ralnelia.gkbd.view.customview.TSSkinImageView;

public class TSSkinListItemCell extends LinearLayout implements AppItem.IconListener {
	public interface SkinItemCellCallback {
		/**
		 * kind is the state value 1, 2 or 3 from btn1, or 4 from btn2.
		 */
		public void onCellAction(int kind, Skin skinItem, AppItem skinState, String skinId);
	}
	
	SkinItemCellCallback callback;
	
	private Skin skinItem;
	private AppItem skinState;
	private int position;
	private TSSimpleListView listView;
	private ProgressBar loadingView;
	private TSSkinImageView preview;
	private TextView titleView;
	private ImageView newTag;
	private TSImageButton[] buttons;
	private SkinItemCellHandler handler;
	private boolean applying;
	private String skinId;
	private int state;
	private View buttonGap;
	
	// Normal and pressed images per button state: applying, apply, download, update, delete
	private static final String[][] BUTTON_IMAGE_NAMES = new String[][] {
		{ "skin_sel_btn_applying", "skin_sel_btn_applying" },
		{ "skin_sel_btn_apply", "skin_sel_btn_applying" },
		{ "skin_sel_btn_download_normal", "skin_sel_btn_download_over" },
		{ "skin_sel_btn_update_normal", "skin_sel_btn_update_over" },
		{ "skin_sel_btn_delete_normal", "skin_sel_btn_delete_over" },
	};
	
	public TSSkinListItemCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Children do not exist yet at this point, so the lookup finds nothing; onFinishInflate
		// repeats it.
		setupListeners();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setupListeners();
	}
	
	public void setCallback(SkinItemCellCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Listeners are replaced, not added, on each call. btn1 runs onSecondClick, which reports the
	 * state, and btn2 runs onFirstClick, which reports kind 4.
	 */
	protected void setupListeners() {
		findViews(this);
		
		if (buttons[0] != null) {
			buttons[0].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onSecondClick();
				}
			});
		}
		
		if (buttons[1] != null) {
			buttons[1].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onFirstClick();
				}
			});
		}
	}

	protected void onFirstClick() {
		if (callback != null)
			callback.onCellAction(4, skinItem, skinState, skinId);
	}
	
	protected void onSecondClick() {
		// Only states 1 to 3 are reported; any other value, including the default 0, does nothing.
		switch (state) {
		case 1: case 2: case 3:
			if (callback != null)
				callback.onCellAction(state, skinItem, skinState, skinId);
			break;
		}
	}
	
	protected void findViews(ViewGroup vg) {
		// Created only once, so the lookup repeated in onFinishInflate keeps the same handler and
		// queue.
		if (handler == null)
			handler = new SkinItemCellHandler(this);
		
		preview = (TSSkinImageView)vg.findViewWithTag("preview");
		loadingView = (ProgressBar)vg.findViewWithTag("loadingv");
		titleView = (TextView)vg.findViewWithTag("titleview");

		if (buttons == null)
			buttons = new TSImageButton[2];
		// Absent tags leave the fields null, and the click wiring skips null buttons.
		buttons[0] = (TSImageButton)vg.findViewWithTag("btn1");
		buttons[1] = (TSImageButton)vg.findViewWithTag("btn2");
		newTag = (ImageView)vg.findViewWithTag("newtag");
		buttonGap = vg.findViewWithTag("btngap");
	}
	
	public int getPosition() {
		return position;
	}
	
	@Override
	public void onIconLoaded(AppItem item) {
		// Posting through the handler makes the preview update run on its looper and collapses
		// bursts of loads.
		handler.postUpdate(item);
	}
	
	public void onSkinUpdated(AppItem item) {
		if (item == null)
			return;
		
		// The icon is reloaded through loadIcon from the bound item, not taken from the
		// notification.
		if (skinState != null && skinState.title != null && item.title != null
				&& skinState.title.equals(item.title))
			setPreviewImage(skinState.loadIcon(this));
	}
	
	/**
	 * A null image hides the preview and shows the spinner; a real image does the opposite and
	 * passes the applying flag to the preview. invalidateViews then redraws every row of the list.
	 */
	private void setPreviewImage(Drawable image) {
		if (preview != null) {
			if (image == null) {
				preview.setImage(null);
				preview.setVisibility(View.GONE);
			} else {
				preview.setImage(image);
				preview.postInvalidate();
				preview.setApplying(applying);
				preview.setVisibility(View.VISIBLE);
			}
			preview.postInvalidate();
		}
		
		if (loadingView != null) {
			int status = image == null ? View.VISIBLE : View.GONE;
			loadingView.setVisibility(status);
		}
		
		postInvalidate();
		if (listView != null)
			listView.invalidateViews();
	}
	
	static class SkinItemCellHandler extends Handler {
		TSSkinListItemCell cell;
		
		public SkinItemCellHandler(TSSkinListItemCell itemListView) {
			super();
			this.cell = itemListView;
		}
		
		public void postUpdate(AppItem item) {
			// Dropping the pending message means loads arriving within 10 ms of each other produce
			// one update, carrying the last item.
			removeMessages(0);
			Message msg = obtainMessage(0);
			msg.obj = item;
			sendMessageDelayed(msg, 10);
		}
		
		@Override
		public void handleMessage(Message msg) {
			cell.onSkinUpdated((AppItem)msg.obj);
			super.handleMessage(msg);
		}
	}
}
