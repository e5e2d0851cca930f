/*
 * Shows an alert dialog whose body is a TSSimpleListView from the dlg_menu layout, with all item
 * data drawn from a Listener. The builder acts as both item provider and controller for the list.
 * It pulls the count and item texts through the Listener and reports item taps back to it. Up to
 * three buttons report their stored codes through onButtonClick. show() attaches the dialog to the
 * anchor's window before displaying it.
 */
package com.ralnelia.gkbd.view.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralnelia.gkbd.util.DimenUtils;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;

public class ListMenuDialog extends AlertDialog.Builder implements TSSimpleListView.ItemProvider, TSSimpleListView.ListController {
	public static interface Listener {
		public void		onItemSelected(ListMenuDialog sender, int index);
		public int		getItemCount(ListMenuDialog sender);
		public String	getItemText(ListMenuDialog sender, int index);
		public void		onButtonClick(ListMenuDialog sender, int code);
	}
	
	/**
	 * Keeps a button's label with the code that is passed back to the Listener when the button is
	 * clicked.
	 */
	protected class ButtonInfo {
		public ButtonInfo(String label, int code) {
			this.label = label;
			this.code = code;
		}
		String label;
		int code;
	}
	
	Context context;
	ButtonInfo positiveButton;
	ButtonInfo negativeButton;
	ButtonInfo neutralButton;
	AlertDialog dialog;
	Listener listener;
	TSSimpleListView listView;
	View anchor;
	
	public ListMenuDialog(Context ctx, String title, View anchor, Listener listener) {
		super(ctx);
		
		this.context = ctx;
		this.anchor = anchor;
		setTitle(title);
		this.listener = listener;
	}
	
	/**
	 * Buttons are filled in order: the first call sets the positive button, the second sets the
	 * negative button, and every later call replaces the neutral button.
	 */
	public void addButton(String label, int code) {
		if (positiveButton == null) {
			positiveButton = new ButtonInfo(label, code);
			setPositiveButton(positiveButton.label, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reads the code from the stored ButtonInfo when the click happens, so the
					// listener receives the code given to addButton.
					listener.onButtonClick(ListMenuDialog.this, positiveButton.code);
				}
			});
		}
		else if (negativeButton == null) {
			negativeButton = new ButtonInfo(label, code);
			setNegativeButton(negativeButton.label, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onButtonClick(ListMenuDialog.this, negativeButton.code);
				}
			});
		}
		else {
			neutralButton = new ButtonInfo(label, code);
			setNeutralButton(neutralButton.label, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onButtonClick(ListMenuDialog.this, neutralButton.code);
				}
			});
		}
	}
	
	@Override
	public AlertDialog show() {
		// The content is inflated and bound anew on each call.
		setView(inflateContent(context));
		dialog = create();
		Window win = dialog.getWindow();
		WindowManager.LayoutParams params = win.getAttributes();
		// The anchor's window token attaches the dialog to that window as an attached application
		// dialog. FLAG_ALT_FOCUSABLE_IM inverts how the dialog's focusability relates to the input
		// method. The anchor must already be attached for its token to be available.
		params.token = anchor.getWindowToken();
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		win.setAttributes(params);
		win.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		if (!dialog.isShowing()) {
			dialog.show();
		}
		
		return dialog;
	}
	
	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Only direct children of the inflated layout are searched, and if several are list views the
	 * last one is used. If none is found, the layout is returned without a bound list.
	 */
	private View inflateContent(Context ctx) {
		ViewGroup wrap = ResourceResolver.inflateLayoutByName(ctx, "dlg_menu");
		
		for (int i = 0; i < wrap.getChildCount(); i++) {
			View view = wrap.getChildAt(i);
			if (view instanceof TSSimpleListView) {
				listView = (TSSimpleListView)view;
			}
		}
		
		if (listView != null) {
			listView.setBackgroundColor(Color.WHITE);
			listView.bind(this, (TSSimpleListView.ListController)this);
		}
		
		return wrap;
	}
	
	@Override
	public void onItemClick2(TSSimpleListView listView, int position) {
		listener.onItemSelected(this, position);
	}
	@Override
	public void onScrollStateChanged2(TSSimpleListView listView, int scrollState) {
	}
	@Override
	public int getCount2(TSSimpleListView listView) {
		return listener.getItemCount(this);
	}
	/**
	 * Returns null if the listener throws for this position.
	 */
	@Override
	public Object getItem2(TSSimpleListView listView, int pos) {
		try {
			return listener.getItemText(this, pos);
		}
		catch (Exception e) {
		}
		
		return null;
	}
	/**
	 * Recycled rows arrive as convView and are only retexted. New rows are sized from a 50 dp row.
	 * At density 2 that is 100 px, which gives 20 px vertical padding, 60 px of fit height, a 48
	 * px starting text height and 60 px left padding.
	 */
	@Override
	public View getView2(TSSimpleListView listView, int pos, View convView) {
		TextView stv = (TextView)convView;

		try {
			if (stv == null) {
				stv = new TextView(context);
				float maxTextHeightPx = DimenUtils.dpToPx(50);
				int verPaddingPx = (int)( maxTextHeightPx * 0.2f);
				float fitSizePx = (maxTextHeightPx - verPaddingPx * 2);
				float textHeightPx = fitSizePx * 0.8f;
				textHeightPx = DrawUtils.fitTextHeight(null, textHeightPx, textHeightPx);
				stv.setTextSize(DimenUtils.pxToSp(textHeightPx));
				stv.setPadding((int)( maxTextHeightPx * 0.6f), verPaddingPx, 0, verPaddingPx);
				stv.setTextColor(Color.BLACK);
			}
			// Any failure leaves the row unchanged, or returns null when no view had been created
			// yet.
			stv.setText((String)getItem2(listView, pos));
		}
		catch (Exception e) {
		}
		
		return stv;
	}
	
	/**
	 * The dividers are opaque grey and one pixel high.
	 */
	@Override public int getDividerColor(TSSimpleListView listView) { return 0xffa6a6a6; }
	@Override public int getDividerHeight(TSSimpleListView listView) { return 1; }

	@Override public boolean isEnabled2(TSSimpleListView arg0, int arg1) { return true; }
}
