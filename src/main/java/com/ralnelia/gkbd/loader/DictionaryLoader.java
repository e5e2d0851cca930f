/*
 * Fetches the list of downloadable language packs from a web API and opens the page where a chosen
 * pack can be installed. load runs one request at a time, cancelling the previous one, and hands
 * the parsed PackInfo list to the ListCallback; cancel aborts it. openDownloadPage chooses between
 * a direct apk link, the pack's own store link and a market link built from its package name.
 */
package com.ralnelia.gkbd.loader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralnelia.gkbd.DeviceInfoText;
import com.ralnelia.gkbd.Market;
import com.ralnelia.gkbd.language.PackInfo;
import com.ralnelia.gkbd.util.JsonLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DictionaryLoader {
	public interface ListCallback {
		public void onLoaded(ArrayList<PackInfo> items);
	}

	protected Context context;
	protected ListCallback listener;
	protected HttpFetcher fetcher = null;

	public DictionaryLoader(Context context) {
		this.context = context;
	}

	public synchronized void load(boolean debug, ListCallback listener) {
		// Only the latest request counts: the previous fetcher is cancelled, and onFinish ignores
		// its answer by comparing fetchers.
		cancel();
		this.listener = listener;
		
		StringBuffer url = new StringBuffer();

		url.append("https://m.vendor.example/appmng/keyboard/dic_api.php");
		url.append("?op=list");
		url.append("&market=");
		url.append(Market.getMarket(context));
		url.append("&debug=");
		url.append((debug ? "true" : "false"));

		fetcher = new HttpFetcher(url.toString());
		fetcher.startWithListener(new HttpFetcher.Listener() {
			@Override
			public void onStart(HttpFetcher fetcher) {
			}

			@Override
			public void onProgress(HttpFetcher fetcher, int downByte) {
			}

			@Override
			public void onFinish(HttpFetcher fetcher, int statusCode) {
				// An answer from a replaced fetcher is dropped so it cannot reach the new
				// listener.
				if (fetcher != DictionaryLoader.this.fetcher)
					return;
				if (DictionaryLoader.this.listener != null) {
					// Stays null on a non-200 status, bad JSON, a zero count or no usable entries;
					// the callback is still called with null.
					ArrayList<PackInfo> items = null;
					if (statusCode == 200) {
						String body = fetcher.getText();
						try {
							JSONObject root = new JSONObject(body);
							int count = JsonLoader.getInt(root, "count", 0);
							if (count > 0) {
								JSONArray obj = root.getJSONArray("langpacks");
								JSONObject cur;
								for (int i = 0, icnt = obj.length(); i < icnt; i++) {
									try {
										cur = obj.getJSONObject(i);
										String langCode = JsonLoader.getString(cur, "langcode", null);
										String ver = JsonLoader.getString(cur, "ver", null);
										String packageName = JsonLoader.getString(cur, "package", null);
										String storeUrl = JsonLoader.getString(cur, "dnurl", null);
										// Entries missing langcode, ver or package are skipped;
										// dnurl is optional.
										if (langCode != null && ver != null && packageName != null) {
											PackInfo item = new PackInfo();
											item.code = langCode;
											item.version = ver;
											item.packageName = packageName;
											item.storeUrl = storeUrl;

											if (items == null)
												items = new ArrayList();

											items.add(item);
										}
									}
									catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
						catch (Exception e) {
						}
					}
					DictionaryLoader.this.listener.onLoaded(items);
				}
				DictionaryLoader.this.fetcher = null;
			}

		});
	}
	
	public synchronized void cancel() {
		if (fetcher != null) {
			fetcher.cancel();
			fetcher = null;
		}
	}
	
	public static void openDownloadPage(Context context, PackInfo item, boolean apk) {
		if (item == null)
			return;

		StringBuffer url = new StringBuffer();
		// With apk set, the link goes to the apk download endpoint, built from the pack's code and
		// package name.
		if (apk) {
			url.append("https://m.vendor.example/appmng/keyboard/dic_download_apk.php");
			url.append("?ver=");
			url.append(item.code);
			url.append("&type=apk");
			url.append("&package=");
			url.append(item.packageName);
		}
		else if (item.storeUrl != null && item.storeUrl.length() > 0)
			url.append(item.storeUrl);
		else {
			url.append(DeviceInfoText.getMarketUrl(item.packageName));
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(url.toString());
		// NEW_TASK is needed because the context passed in may not be an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(uri);
		context.startActivity(intent);
	}
}
