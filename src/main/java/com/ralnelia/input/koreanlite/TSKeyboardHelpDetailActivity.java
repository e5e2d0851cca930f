/*
 * Shows the online help page in the web view set up by TSWebViewActivity and provides a notice
 * dialog for the keyboard. onCreate builds a query from the package name and system language, in
 * the form p=package&l=language, and loads the help page with it. checkHasShowing records in
 * SettingsStore that the notice was shown before it builds the dialog, so later calls skip it.
 * That holds even if the dialog is closed without pressing the positive button.
 */
package com.ralnelia.input.koreanlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.ralnelia.gkbd.framework.TSWebViewActivity;
import com.ralnelia.gkbd.framework.TSWebViewBridge;
import com.ralnelia.gkbd.language.LanguageList;
import com.ralnelia.gkbd.settings.SettingsStore;

public class TSKeyboardHelpDetailActivity extends TSWebViewActivity {
	class HelpWebBridge extends TSWebViewBridge {

		public HelpWebBridge(WebView bridged) {
			super(bridged);
		}
	}
	/**
	 * Stored statically so the dialog's click handler can reach SettingsStore after
	 * checkHasShowing returns.
	 */
	static Context appContext;

	public static void start(Context from) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(from, TSKeyboardHelpDetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		from.startActivity(intent);
		return;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.initActivity(savedInstanceState, false);

		// Scrollbars draw over the page content, and horizontal scrolling indicators are turned
		// off.
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setHorizontalScrollBarEnabled(false);

		final String packageName = getPackageName();
		final String language = LanguageList.getSystemLanguage();
		StringBuffer buffer = new StringBuffer();
		buffer.append("p=");
		buffer.append(packageName);
		buffer.append("&l=");
		buffer.append(language);

		webView.loadUrl("http://m.keyboard-help.example/online_help/index.php?" + buffer.toString());
	}

	/**
	 * Shows the notice if it has never been shown before.
	 * 
	 * @param anyView
	 *           Any view in activity; its window token is used for the dialog.
	 */
	public static void checkHasShowing(View anyView) {
		if (anyView == null) return;
		appContext = anyView.getContext();
		SettingsStore settings = SettingsStore.getInstance(appContext);
		if (!settings.isNoticeShown()) {
			// Marked before the dialog is built, so the notice is not offered again even if the
			// dialog fails or is dismissed another way; the positive button marks it again.
			settings.setNoticeShown();

			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			AlertDialog alertDialog = builder.setIcon(R.drawable.ic_launcher)
					.setTitle(R.string.app_name)
					.setMessage(R.string.intro_popop)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SettingsStore settings = SettingsStore.getInstance(appContext);
							settings.setNoticeShown();

							dialog.dismiss();
						}
					})
					.create();

			Window window = alertDialog.getWindow();
			WindowManager.LayoutParams attr = window.getAttributes();

			// Attaching the dialog to anyView's window token with an attached-dialog type lets it
			// show from a context whose window the dialog would otherwise lack.
			attr.token = anyView.getWindowToken();
			attr.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;

			window.setAttributes(attr);

			// Because a dialog window is focusable, this flag keeps it from interacting with the
			// input method.
			window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

			if (!alertDialog.isShowing()) alertDialog.show();
		}
	}

	@Override
	protected TSWebViewBridge createBridge() {
		// The bridge adds nothing beyond TSWebViewBridge; it only binds that base behaviour to
		// this activity's web view.
		return new HelpWebBridge(webView);
	}

	@Override
	public void onMessage(int msgType, Object object) {
	}

}
