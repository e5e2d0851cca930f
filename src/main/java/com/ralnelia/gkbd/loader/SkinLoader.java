/*
 * Talks to the skin web API: it loads the list of keyboard skins as sorted AppItem objects, tracks
 * a list version number, reports which skin was applied, and builds apk and icon links. loadList,
 * like the static requestVersion and applySkin, keeps a single fetcher at a time and cancels the
 * previous one, and a list answer from a replaced fetcher is ignored. The list version lives in
 * static fields shared by all instances and is reused for four hours after a positive value
 * arrives. The user key from AppSettings goes out as the debug parameter of several requests.
 */
package com.ralnelia.gkbd.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ralnelia.gkbd.AppSettings;
import com.ralnelia.gkbd.Market;
import com.ralnelia.gkbd.language.LanguageList;
import com.ralnelia.gkbd.skin.AppItem;
import com.ralnelia.gkbd.skin.SkinManager;
import com.ralnelia.gkbd.util.DateUtils;
import com.ralnelia.gkbd.util.JsonLoader;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkinLoader {
	public interface SkinListCallback {
		public void onLoaded(ArrayList<AppItem> items, boolean freeonly, String lang);
	}

	protected String lang;
	protected boolean freeOnly;
	protected Context context;
	protected SkinListCallback listener;
	private SkinComparator comparator;
	protected HttpFetcher fetcher = null;

	/**
	 * One request of each kind at a time across all instances; a new call cancels the one still
	 * running.
	 */
	protected static HttpFetcher versionFetcher;
	protected static HttpFetcher applyFetcher;

	/**
	 * Time the list version was last set; together with listVersion it decides whether
	 * requestVersion asks again.
	 */
	protected static long versionTime = 0;
	private static long listVersion = 0;



	public static String getUserKey(Context context) {
		// Falls back to an empty key when the settings can't be read.
		String key = "";
		try {
			AppSettings setting = AppSettings.getInstance(context);
			key = setting.getUserKey();
		}
		catch (Exception e) {
		}
		return key;
	}



	public static String getSkinApkUrl(AppItem item, String userKey) {
		StringBuffer url = new StringBuffer();
		url.append("https://m.vendor.example/appmng/keyboard/skin_download_apk.php");
		url.append("?type=apk");
		url.append("&package=");
		url.append(item.packageName);
		url.append("&ver=");
		// description carries the skin's version string, as loadList fills it from ver.
		url.append(item.description);
		url.append("&debug=");
		url.append(userKey);

		return url.toString();
	}

	/**
	 * Does its network I/O on the calling thread; any failure to connect or decode yields null.
	 */
	public static Bitmap downloadSkinIcon(AppItem item) {
		StringBuffer url = new StringBuffer();
		url.append("https://m.vendor.example/appmng/keyboard/skin_download_apk.php");
		url.append("?type=png");
		url.append("&package=");
		url.append(item.packageName);
		url.append("&ver=");
		url.append(item.description);

		Bitmap b = null;

		try {
			URL imgUrl = new URL(url.toString());
			URLConnection conn;
			conn = imgUrl.openConnection();
			InputStream is = conn.getInputStream();
			b = BitmapFactory.decodeStream(is);
		}
		catch (Exception e) {
		}

		return b;
	}

	public SkinLoader(Context context) {
		this.context = context;
	}

	public synchronized void loadList(boolean freeOnly, SkinListCallback listener) {
		cancel();
		this.freeOnly = freeOnly;
		this.listener = listener;

		String userKey = getUserKey(context);
		// The paid flag is the inverse of freeOnly: a free-only list asks with paid=false.
		String paid = (freeOnly ? "false" : "true");
		// Kept so the callback reports the language this list was asked for.
		lang = LanguageList.getSystemLanguage();

		StringBuffer url = new StringBuffer();

		url.append("https://m.vendor.example/appmng/keyboard/skin_api.php");
		url.append("?op=list");
		url.append("&market=");
		url.append(Market.getMarket(context));
		url.append("&paid=");
		url.append(paid);
		url.append("&lang=");
		url.append(lang);
		url.append("&debug=");
		url.append(userKey);

		if (comparator == null)
			comparator = new SkinComparator();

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
				if (SkinLoader.this.fetcher != fetcher)
					return;
				if (SkinLoader.this.listener != null) {
					ArrayList<AppItem> items = null;
					if (statusCode == 200) {
						String body = fetcher.getText();
						SkinManager skinMng = SkinManager.getInstance(null);
						
						try {
							JSONObject root = new JSONObject(body);
							int count = JsonLoader.getInt(root, "count", 0);
							if (count > 0) {
								JSONArray obj = root.getJSONArray("skins");
								JSONObject cur;
								String skinId;
								for (int i = 0, icnt = obj.length(); i < icnt; i++) {
									try {
										cur = obj.getJSONObject(i);
										skinId = JsonLoader.getString(cur, "skinid", null);
										String ver = JsonLoader.getString(cur, "ver", null);
										String name = JsonLoader.getString(cur, "name", null);
										String packageName = JsonLoader.getString(cur, "package", null);
										// isnew, price and score default to "0" when absent.
										String isnew = JsonLoader.getString(cur, "isnew", "0");
										String price = JsonLoader.getString(cur, "price", "0");
										String score = JsonLoader.getString(cur, "score", "0");
										String storeUrl = JsonLoader.getString(cur, "dnurl", null);

										if (skinId != null && ver != null && name != null && packageName != null) {
											// AppItem fields are reused: enabled marks a new skin,
											// url holds the price, title the skin id, description
											// the version and index the score.
											AppItem item = new AppItem();
											item.enabled = isnew.equals("1");
											item.url = price;
											item.title = skinId;
											item.name = name;
											item.description = ver;
											item.packageName = packageName;
											item.featured = false;
											item.installed = false;
											// A score that isn't an integer throws here, and the
											// catch below skips only that entry.
											item.index = Integer.parseInt(score);
											item.storeUrl = storeUrl;
											
											// SkinManager may not exist yet; the items then keep
											// the defaults set above.
											if (skinMng != null)
												skinMng.updateState(item);
											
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
					
					// Sorted by SkinComparator: higher rank first, then higher score.
					if (items != null && items.size() > 1)
						Collections.sort(items, comparator);
					
					SkinLoader.this.listener.onLoaded(items, SkinLoader.this.freeOnly, lang);
				}
				SkinLoader.this.fetcher = null;
			}

		});
	}
	
	public synchronized void cancel() {
		if (fetcher != null) {
			fetcher.cancel();
			fetcher = null;
		}
	}
	

	/**
	 * Returns the cached value at once, 0 until a first answer; a stale value only starts a
	 * background refresh.
	 */
	public static long getListVersion(Context c) {
		requestVersion(c);
		return listVersion;
	}
	
	/**
	 * Blocking variant that fetches and parses on the calling thread and returns the result.
	 */
	public static long refreshListVersion(Context c) {
		try {
			String s = HttpFetcher.fetch(buildVersionUrl(c));
			parseListVersion(s);
		}
		catch (Exception e) {
		}
		return listVersion;
	}
	
	static private void parseListVersion(String body) {
		long time = 0;
		
		try {
			time = Long.parseLong(body);
		}
		catch (Exception e) {
		}
		
		// Only a positive number updates the version and its timestamp; an empty or unparsable
		// body keeps the old value.
		if (time > 0) {
			listVersion = time;
			versionTime = DateUtils.currentTimeMillis();
		}
		Log.e("TSS", "mSkinListVersion :" + listVersion);
	}
	
	static private String buildVersionUrl(Context c) {
		String userKey = getUserKey(c);
		StringBuffer url = new StringBuffer();
		
		url.append("https://m.vendor.example/appmng/keyboard/skin_api.php");
		url.append("?op=listversion");
		url.append("&market=");
		url.append(Market.getMarket(c));
		url.append("&debug=");
		url.append(userKey);
		return url.toString();
	}

	public synchronized static void requestVersion(Context c) {
		// a known list version is reused for four hours
		boolean valid = true;
		if (listVersion == 0 || versionTime == 0 || DateUtils.currentTimeMillis() - versionTime >= 4 * 3600 * 1000)
			valid = false;
		
		if (valid)
			return;
		
		if (versionFetcher != null) {
			versionFetcher.cancel();
			versionFetcher = null;
		}

		versionFetcher = new HttpFetcher(buildVersionUrl(c));
		versionFetcher.startWithListener(new HttpFetcher.Listener() {
			@Override
			public void onStart(HttpFetcher fetcher) {
			}

			@Override
			public void onProgress(HttpFetcher fetcher, int downByte) {
			}

			@Override
			public void onFinish(HttpFetcher fetcher, int statusCode) {
				if (statusCode == 200) {
					try {
						String body = fetcher.getText();
						parseListVersion(body);
					}
					catch (Exception e) {
					}
				}
				// Cleared only if no newer request has replaced it meanwhile.
				if (versionFetcher == fetcher)
					versionFetcher = null;
			}

		});
	}

	/**
	 * Reports the applied skin id; the response body is not read.
	 */
	public synchronized static void applySkin(Context c, String skin) {
		if (applyFetcher != null) {
			applyFetcher.cancel();
			applyFetcher = null;
		}

		StringBuffer url = new StringBuffer();
		url.append("https://m.vendor.example/appmng/keyboard/skin_api.php");
		url.append("?op=apply");
		url.append("&skinid=");
		url.append(skin);
		url.append("&market=");
		url.append(Market.getMarket(c));

		applyFetcher = new HttpFetcher(url.toString());
		applyFetcher.startWithListener(new HttpFetcher.Listener() {
			@Override
			public void onStart(HttpFetcher fetcher) {
			}

			@Override
			public void onProgress(HttpFetcher fetcher, int downByte) {
			}

			@Override
			public void onFinish(HttpFetcher fetcher, int statusCode) {
				if (applyFetcher == fetcher)
					applyFetcher = null;
			}

		});
	}

	static class SkinComparator implements Comparator<AppItem> {
		@Override
		public int compare(AppItem item1, AppItem item2) {
			return compareSkins(item1, item2);
		}
		
		/**
		 * Featured skins get 20 only when installed; other skins get 15 when marked new (enabled),
		 * else 0. loadList sets featured to false, so its items rank 15 or 0.
		 */
		private static int rankOf(AppItem item) {
			int rank = 0;
			if (item.featured) {
				if (item.installed)
					rank += 20;
			}
			else if (item.enabled) {
				rank += 15;
			}
			return rank;
		}
		
		public int compareSkins(AppItem item1, AppItem item2) {
			int rank1 = rankOf(item1);
			int rank2 = rankOf(item2);
			
			// Descending order: with a new skin (15) as item1 and an old one (0) as item2, 0 - 15
			// = -15 puts the new skin first; equal ranks fall back to the higher index (score)
			// first.
			int diff = rank2 - rank1;
			return (diff != 0 ? diff : (item2.index - item1.index));
		}
	}
}
