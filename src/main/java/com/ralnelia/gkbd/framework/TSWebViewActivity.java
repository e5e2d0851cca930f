/*
 * Shows a WebView with JavaScript on and zoom and caching off; every link stays inside the view,
 * and a TSWebViewBridge is registered as the "androidApp" JavaScript object. Two flags tell a
 * page's final load apart from one cut short by a redirect. Only after a final load of a visible
 * view is the bridge's screen string passed to the page's setReqParam function.
 */
package com.ralnelia.gkbd.framework;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnelia.input.koreanlite.R;

public abstract class TSWebViewActivity extends TSActivity {
	protected WebView webView;
	protected boolean pageFinished;
	protected boolean redirected;
	protected TSWebViewBridge bridge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initActivity(savedInstanceState, true);
	}

	@Override
	protected void initActivity(Bundle bundle, boolean showTitle) {
		super.initActivity(bundle, showTitle);

		setContentView(R.layout.webview_activity);

		webView = (WebView) findViewById(R.id.help_contentview);
		
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A navigation that starts before the previous page finished counts as a redirect.
				// If B redirects to C before finishing, redirected becomes true. B's finish then
				// only clears the flag, and C's finish sets pageFinished and notifies.
				if (!pageFinished) {
					redirected = true;
				}
				pageFinished = false;
				
				webView.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (!redirected) {
					pageFinished = true;
				}
				if (pageFinished && !redirected) {
					if (webView.isShown()) {
						notifyReqParam(true);
					}
				} else {
					redirected = false;
				}
			}
		});
		
		setBridge(createBridge());
	}

	protected TSWebViewBridge createBridge() {
		return new TSWebViewBridge(webView);
	}
	
	/**
	 * Only the true case sends anything, and only when the bridge has a screen string.
	 */
	protected void notifyReqParam(boolean isLite) {
		if (isLite) {
			if (bridge != null && bridge.screenParam != null) {
				callJs("setReqParam", new String[] {bridge.screenParam});
			}
		}
		
	}
	
	protected void setBridge(TSWebViewBridge bridge) {
		try {
			this.bridge = bridge;

			if (bridge != null)
				webView.addJavascriptInterface(bridge, "androidApp");
		} catch(Exception e) {}
	}

	/**
	 * Each argument is wrapped in single quotes and joined by commas, so ("setReqParam",
	 * {"screen=1080,1920"}) loads javascript:setReqParam('screen=1080,1920'). With no arguments it
	 * loads funcName().
	 */
	protected void callJs(String funcName, String[] args) {
		String argss = "";
		
		if (args != null && args.length > 0) {
			StringBuffer sb = new StringBuffer();
			
			for (int i=0, cnt = args.length; i< cnt; i++) {
				if (i > 0) {
					sb.append(",");
				}
				
				sb.append("'");
				sb.append(args[i]);
				sb.append("'");
			}
			
			argss = sb.toString();
		}
		
		try {
			webView.loadUrl("javascript:" + funcName + "(" + argss + ")");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
