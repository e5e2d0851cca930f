/*
 * Object exposed to page JavaScript: it logs messages from the page under the tag WEBLOG. At
 * construction it records the default display's size once as "screen=W,H".
 */
package com.ralnelia.gkbd.framework;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Locale;

public class TSWebViewBridge {
	protected WebView webView;
	protected Context context;
	DisplayMetrics displayMetrics;
	public String screenParam;

	public TSWebViewBridge(WebView webView) {
		this.webView = webView;
		this.context = this.webView.getContext();
		screenParam = computeScreenParam();
	}
	
	@JavascriptInterface
	public void printWebLog(String msg) {
		Log.e("WEBLOG", msg);
	}
	
	private String computeScreenParam() {
		if (displayMetrics == null) {
			displayMetrics = context.getResources().getDisplayMetrics();
		}
		
		int width = 0;
		int height = 0;

		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		width = display.getWidth(); 
		height = display.getHeight(); 

        // Locale.ENGLISH keeps the digits ASCII on any device locale; a 1080 by 1920 display gives
        // "screen=1080,1920".
        return String.format(Locale.ENGLISH, "screen=%d,%d", width, height);
	}
}
