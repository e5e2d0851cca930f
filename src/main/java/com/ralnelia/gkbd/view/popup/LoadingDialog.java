/*
 * Shows a dialog holding only a progress spinner, styled by a style resource found by name, and
 * returns it already shown. The factory returns null if building or showing throws. onKeyDown
 * consumes every key, and Back dismisses only when blocksBack is false.
 */
package com.ralnelia.gkbd.view.popup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class LoadingDialog extends Dialog {
	/**
	 * When true, the Back key is swallowed and the dialog stays open.
	 */
	boolean blocksBack = false;

	protected LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	public static LoadingDialog create(Context context) {
		// No title or listener, Back blocked, and not cancelable.
		return create(context, null, null, true, false, null);
	}

	public static LoadingDialog create(Context context, CharSequence title,
			CharSequence message, boolean blocksBack,
			boolean canceledOnTouchOutside,
			DialogInterface.OnCancelListener cancelListener) {
		try {
			String className = "LoadingPopupDlg";

			// getIdentifier returns 0 when no style with this name exists.
			int theme = context.getResources().getIdentifier(className,
					"style", context.getPackageName());

			LoadingDialog dialog = new LoadingDialog(context, theme);

			dialog.blocksBack = blocksBack;
			dialog.setTitle(title);

			dialog.setCancelable(canceledOnTouchOutside);
			dialog.setOnCancelListener(cancelListener);

			dialog.addContentView(new ProgressBar(context),
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
			dialog.show();

			return dialog;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !blocksBack)
			dismiss();

		// Returning true consumes every key, so none reaches the default dialog key handling.
		return true;
	}
}
