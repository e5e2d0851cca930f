/*
 * Builds and immediately shows an alert dialog listing texts from a SelectOneListener, either as
 * single-choice radio items or as a plain list. The current selection starts from the listener's
 * default and is updated on each item click. The positive button reports that selection and the
 * negative button reports a cancel. The dialog is attached to the anchor's window, in the same way
 * ListMenuDialog does it.
 */
package com.ralnelia.gkbd.view.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class SelectOneDialog {
	public interface SelectOneListener {
		void onItemSelected(int index);
		String getItemText(int index);
		
		void onPositiveClick(int index);
		void onNegativeClick();
		
		int getSelectOneDlgItemCount();
		int getSelectOneDlgDefaultSelection();
	}
	
	Context context;
	SelectOneListener listener;
	String title;
	Drawable icon;
	String positiveText;
	String negativeText;
	/**
	 * Holds the last clicked index and is reported by the positive button.
	 */
	int selectedIndex;
	View anchor;
	private boolean singleChoice;
	
	public SelectOneDialog(Context ctx, View anchor, boolean singleChoice, SelectOneListener listener) {
		this.context = ctx;
		this.listener = listener;
		this.anchor = anchor;
		this.singleChoice = singleChoice;
		
		// The listener is queried in the constructor, so it must be non-null and ready to answer
		// when the dialog is created.
		selectedIndex = listener.getSelectOneDlgDefaultSelection();
	}

	public SelectOneDialog setTitle(String title) {
		this.title = title;
		return this;
	}

	public SelectOneDialog setIcon(Drawable icon) {
		this.icon = icon;
		return this;
	}

	public SelectOneDialog setNegativeText(String text) {
		this.negativeText = text;
		return this;
	}

	public AlertDialog buildDialog() {
		// The texts are read once, so later changes in the listener do not reach a dialog that has
		// already been built.
		int itemCount = listener.getSelectOneDlgItemCount();
		String[] texts = new String[itemCount];
		for (int i = 0; i < itemCount; i++) {
			texts[i] = listener.getItemText(i);
		}
		
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
		
		// An empty or null title, negative text or positive text leaves that part out of the
		// dialog.
		if (title != null && title.length() > 0) {
			dlgBuilder = dlgBuilder.setTitle(title);
		}
		
		if (negativeText != null && negativeText.length() > 0) {
			dlgBuilder = dlgBuilder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onNegativeClick();
					dialog.dismiss();
				}
			});
		}
		
		if (positiveText != null && positiveText.length() > 0) {
			dlgBuilder = dlgBuilder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onPositiveClick(selectedIndex);
					dialog.dismiss();
				}
			});
		}
		
		if (icon != null) {
			dlgBuilder = dlgBuilder.setIcon(icon);
		}
		
		if (singleChoice) {
			// The radio list preselects the default index. On Android, -1 preselects nothing.
			dlgBuilder.setSingleChoiceItems(texts, selectedIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					selectedIndex = which;
					listener.onItemSelected(selectedIndex);
				}
			});
		}
		else {
			// A plain list dismisses the dialog as soon as an item is clicked, which is standard
			// AlertDialog behavior.
			dlgBuilder.setItems(texts, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					selectedIndex = which;
					listener.onItemSelected(selectedIndex);
				}
			});
		}
		
		AlertDialog dialog = dlgBuilder.create();
		
		Window win = dialog.getWindow();
		WindowManager.LayoutParams params = win.getAttributes();
		// The anchor's window token attaches the dialog to that window, so the anchor must already
		// be attached when this runs.
		params.token = anchor.getWindowToken();
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		win.setAttributes(params);
		win.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		if (!dialog.isShowing()) {
			dialog.show();
		}
		
		return dialog;
	}
}
