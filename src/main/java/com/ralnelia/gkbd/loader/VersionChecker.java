/*
 * Asks the app-management web API for the newest version string of this package, sending the OS
 * release and market. checkLatest does this synchronously and passes the result straight to
 * AppUpdater.onLatestVersion. requestVersion does it asynchronously, with one fetcher per
 * instance, and hands the result to a VersionCallback.
 */
package com.ralnelia.gkbd.loader;

import android.content.Context;

import com.ralnelia.gkbd.Market;

import org.json.JSONObject;

public class VersionChecker {
	public interface VersionCallback {
		public void onVersion(String version);
	}

	protected Context context;
	protected VersionCallback callback;
	protected HttpFetcher fetcher = null;

	public VersionChecker(Context context) {
		this.context = context;
	}

	/**
	 * A null callback leaves the current one in place.
	 */
	public void setCallback(VersionCallback callback) {
		if (callback != null)
			this.callback = callback;
	}

	private static String buildVersionUrl(Context c) {
		StringBuffer url = new StringBuffer();

		url.append("https://m.vendor.example/appmng/api.php");
		url.append("?op=ver");
		url.append("&pkg=");
		url.append(c.getPackageName());
		url.append("&os=");
		url.append("android");
		url.append("&osver=");
		url.append(android.os.Build.VERSION.RELEASE);
		url.append("&market=");
		url.append(Market.getMarket(c));

		return url.toString();
	}

	public static void checkLatest(Context c) {
		String latest = null;

		// Blocks on the network; a failed or malformed answer leaves latest null, which
		// onLatestVersion replaces with the installed version.
		String body = HttpFetcher.fetch(buildVersionUrl(c));
		try {
			JSONObject root = new JSONObject(body);
			JSONObject app = root.getJSONObject("app");
			if (app.getString("result").equalsIgnoreCase("SUCCESS"))
				latest = app.getString("verstr");
		}
		catch (Exception e) {
		}

		AppUpdater.onLatestVersion(c, latest);
	}

	public synchronized void requestVersion(Context c, VersionCallback callback) {
		setCallback(callback);
		cancel();

		// Assigned again without the null check, so passing null clears any earlier callback and
		// the answer is then dropped.
		this.callback = callback;
		fetcher = new HttpFetcher(buildVersionUrl(c));
		fetcher.startWithListener(new HttpFetcher.Listener() {
			@Override
			public void onStart(HttpFetcher fetcher) {
			}

			@Override
			public void onProgress(HttpFetcher fetcher, int downByte) {
			}

			@Override
			public void onFinish(HttpFetcher fetcher, int statusCode) {
				// An answer from a replaced fetcher is ignored.
				if (fetcher != VersionChecker.this.fetcher)
					return;
				if (VersionChecker.this.callback != null) {
					String latest = null;
					// Any status is parsed; a body without a SUCCESS result gives null, which the
					// callback receives as no answer.
					try {
						String body = fetcher.getText();
						JSONObject root = new JSONObject(body);
						JSONObject app = root.getJSONObject("app");
						if (app.getString("result").equalsIgnoreCase("SUCCESS")) {
							latest = app.getString("verstr");
						}
					}
					catch (Exception e) {
					}

					try {
						VersionChecker.this.callback.onVersion(latest);
					}
					catch (Exception e) {
					}
				}
				VersionChecker.this.fetcher = null;
			}

		});
	}

	public synchronized void cancel() {
		if (fetcher != null) {
			fetcher.cancel();
			fetcher = null;
		}
	}
}
