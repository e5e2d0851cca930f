/*
 * Shows one skin as a numbered list row with a preview, a status button and a delete button, and
 * reports taps to an InstallCellCallback as an action kind. bindSkin records the skin and the
 * applying flag, turns them into a state index, and calls refresh. refresh looks up the tagged
 * child views, sets the status button's images from the row of stateDrawables chosen by that
 * state, and fills in the title and preview. Icon-loaded notifications go through the handler,
 * which debounces them and replays them into onSkinUpdated. inflate must load the drawables before
 * any bind, because refresh indexes that table.
 */
package com.ralnelia.gkbd.view.customview.listcells;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralnelia.gkbd.skin.AppItem;
import com.ralnelia.gkbd.skin.Skin;
import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.view.customview.TSImageButton;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;
import com.ralnelia.gkbd.view.customview.TSSkinImagePreView;

public class TSInstallSkinListCell extends LinearLayout implements AppItem.IconListener {
	/**
	 * kind is the state value 1, 2 or 3 when it comes from the status button, or 4 when it comes
	 * from the delete button. skinState is null for a cell bound through bindSkin.
	 */
	public interface InstallCellCallback {
		public void onCellAction(int kind, Skin skinItem, AppItem skinState, String skinId);
	}

	InstallCellCallback callback;

	private Skin skinItem;
	private AppItem skinState;
	private int position;
	private TSSimpleListView listView;
	private ProgressBar loadingView;
	private TSSkinImagePreView preview;
	private TextView titleView;
	private ImageView newTag;
	private TSImageButton[] buttons;
	private RadioButton checkBox;
	private InstallCellHandler handler;
	private Drawable[][] stateDrawables;
	/**
	 * Decides whether the delete button and its gap are shown; bindSkin sets it only for external
	 * skins.
	 */
	private boolean selected;
	private boolean applying;
	private String skinId;
	/**
	 * Selects the row of stateDrawables and the kind the status button reports; bindSkin sets 1,
	 * or 0 while applying.
	 */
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

	public TSInstallSkinListCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		// An inflated layout adds its children after this constructor runs, so this pass usually
		// finds no views; inflate calls setupListeners again once the children exist.
		setupListeners();
	}

	public void setCallback(InstallCellCallback callback) {
		this.callback = callback;
	}

	public static TSInstallSkinListCell inflate(Context context) {
		ResourceResolver r = ResourceResolver.getInstance(context);
		TSInstallSkinListCell item = (TSInstallSkinListCell)ResourceResolver.inflateLayout(context, 
				r.getResourceId("skin_install_list_cell", "layout"));
		item.loadDrawables(context);
		item.setupListeners();
		return item;
	}

	/**
	 * A name that does not resolve gives id 0, so getDrawable throws. The exception is caught and
	 * that slot stays null, leaving the button without that image.
	 */
	private void loadDrawables(Context context) {
		if (stateDrawables != null)
			return;

		Resources r = context.getResources();
		String pName = context.getPackageName();
		stateDrawables = new Drawable[BUTTON_IMAGE_NAMES.length][2];
		for (int i = 0, n = BUTTON_IMAGE_NAMES.length; i < n; i++) {
			stateDrawables[i] = new Drawable[2];
			for (int j = 0; j < 2; j++) {
				try {
					int resId = r.getIdentifier(BUTTON_IMAGE_NAMES[i][j], "drawable", pName);
					Drawable d = r.getDrawable(resId);
					if (d != null)
						stateDrawables[i][j] = d;
				} catch(Exception e) { }
			}
		}
	}

	/**
	 * Each call repeats the tag lookup and replaces the click listeners rather than adding to
	 * them, so the repeated calls from refresh do not stack listeners. btn1 reports the state
	 * through onSecondClick, and btn2 reports kind 4 through onFirstClick.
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
		// State 0 matches no case, so tapping the status button while applying reports nothing.
		switch (state) {
		case 1: case 2: case 3:
			if (callback != null)
				callback.onCellAction(state, skinItem, skinState, skinId);
			break;
		}
	}

	protected void findViews(ViewGroup vg) {
		// Created once and then kept, so every debounced message goes to one queue, on the looper
		// of the thread that first builds the cell.
		if (handler == null)
			handler = new InstallCellHandler(this);

		preview = (TSSkinImagePreView)vg.findViewWithTag("preview");
		loadingView = (ProgressBar)vg.findViewWithTag("loadingv");
		titleView = (TextView)vg.findViewWithTag("titleview");
		checkBox = (RadioButton)vg.findViewWithTag("checkview");

		if (buttons == null)
			buttons = new TSImageButton[2];
		// A tag that is absent leaves its field null, which the later null checks allow for; a
		// tagged view of another type would fail the cast.
		buttons[0] = (TSImageButton)vg.findViewWithTag("btn1");
		buttons[1] = (TSImageButton)vg.findViewWithTag("btn2");
		newTag = (ImageView)vg.findViewWithTag("newtag");
		buttonGap = vg.findViewWithTag("btngap");
	}

	/**
	 * Button images and the delete button's visibility are updated before the bound-data check, so
	 * they change even when nothing is bound; in that case the title and preview keep their old
	 * contents.
	 */
	protected void refresh() {
		setupListeners();

		try {
			// Also catches a state outside 0 to 4 or a drawable table that was never loaded.
			if (buttons[0] != null)
				buttons[0].setImages(stateDrawables[state][0], stateDrawables[state][1]);
		} catch(Exception e) { }

		if (buttons[1] != null) {
			buttons[1].setImages(stateDrawables[4][0], stateDrawables[4][1]);
			if (selected) {
				if (buttonGap != null)
					buttonGap.setVisibility(View.VISIBLE);
				buttons[1].setVisibility(View.VISIBLE);
			} else {
				if (buttonGap != null)
					buttonGap.setVisibility(View.GONE);
				buttons[1].setVisibility(View.GONE);
			}
		}

		if (newTag != null) {
			if (skinState == null)
				newTag.setVisibility(View.GONE);
		}

		if (skinItem == null && skinState == null)
			return;

		// The tag is shown only for a bound AppItem whose enabled flag is set.
		if (newTag != null && skinState != null) {
			if (skinState.enabled)
				newTag.setVisibility(View.VISIBLE);
			else
				newTag.setVisibility(View.GONE);
		}

		String title;
		Drawable image;
		// A bound Skin takes precedence. The else branch runs only with skinState set, because of
		// the early return above.
		if (skinItem != null) {
			skinId = skinItem.getSkinId();
			image = skinItem.getScreenshot();
			title = skinItem.getDisplayName();
		} else {
			image = skinState.loadIcon(this);
			title = skinState.name;
			skinId = skinState.title;
		}

		// Numbering is one-based, so position 0 shows as "  1. " followed by the title.
		String pos = String.valueOf(position + 1);
		if (titleView != null)
			titleView.setText("  " + pos + ". " + title);

		setPreviewImage(image);
	}

	/**
	 * skin must not be null, because skin.external is read. The old AppItem is detached with
	 * clearListener before it is dropped. For example, applying true gives state 0, the applying
	 * images, and no action on a tap.
	 */
	public void bindSkin(int position, TSSimpleListView listView, Skin skin, boolean applying) {
		this.position = position;
		this.listView = listView;
		skinItem = skin;
		if (skinState != null)
			skinState.clearListener();
		skinState = null;
		this.applying = applying;
		state = applying ? 0 : 1;
		
		selected = false;
		if (skin.external)
			selected = true;
		
		refresh();
	}

	@Override
	public void onIconLoaded(AppItem item) {
		// Routed through the handler so the preview update runs on its looper, and a burst of
		// loads ends in one update.
		handler.postUpdate(item);
	}

	/**
	 * Matching is by title, so a notification for any item other than the bound one is ignored.
	 * The icon is fetched again through loadIcon rather than taken from the message.
	 */
	public void onSkinUpdated(AppItem item) {
		if (item == null)
			return;

		if (skinState != null && skinState.title != null && item.title != null
				&& skinState.title.equals(item.title))
			setPreviewImage(skinState.loadIcon(this));
	}

	/**
	 * A null image hides the preview and shows the loading spinner. A real image shows the
	 * preview, passes it the applying flag, and hides the spinner. invalidateViews then redraws
	 * every row of the list.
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
		
		if (checkBox != null)
			checkBox.setChecked(applying);

		if (loadingView != null) {
			int status = image == null ? View.VISIBLE : View.GONE;
			loadingView.setVisibility(status);
		}
		
		postInvalidate();
		if (listView != null)
			listView.invalidateViews();
	}
	
	static class InstallCellHandler extends Handler {
		TSInstallSkinListCell cell;

		public InstallCellHandler(TSInstallSkinListCell itemListView) {
			super();
			this.cell = itemListView;
		}

		public void postUpdate(AppItem item) {
			// Removing the pending message first means only the last item posted within 10 ms is
			// delivered. Three loads 5 ms apart give a single onSkinUpdated at 20 ms, carrying the
			// third item.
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
