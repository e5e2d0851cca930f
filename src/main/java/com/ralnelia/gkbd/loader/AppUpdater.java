/*
 * Tracks whether a newer release of this app exists and where to get it, through one shared
 * instance that getInstance creates on first use. Creating it starts two background requests: one
 * asks a web API to shorten the download-page link into downloadUrl, the other asks VersionChecker
 * for the latest version string. That answer returns through the static onLatestVersion, which
 * stores it with a timestamp, calls every registered VersionListener, and posts a status-bar
 * notification when compareVersions finds the installed version older. checkUpdate repeats the
 * version request when forced, when no version is known, or once four hours have passed. Until a
 * download link arrives, getUpdateUrl falls back to a store details page.
 */
package com.ralnelia.gkbd.loader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.ralnelia.gkbd.DeviceInfoText;
import com.ralnelia.gkbd.language.LanguageList;
import com.ralnelia.gkbd.util.DateUtils;
import com.ralnelia.input.koreanlite.R;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class AppUpdater {
	public interface VersionListener {
		public void onVersion(String version);
	}
	/**
	 * Single shared instance; onLatestVersion reaches it through getInstance, so an answer can
	 * create it if none exists yet.
	 */
	protected static AppUpdater instance;

	protected int currentVersionCode = -1;
	protected String currentVersionName;
	protected String latestVersion;
	protected boolean hasLatest;
	protected long checkTime;
	/**
	 * Set while a version request started by checkUpdate is waiting and cleared by
	 * notifyListeners, so listener-less calls don't start another request meanwhile.
	 */
	protected boolean notified = false;

	/**
	 * Static, so the built store link and the shortened download link are shared by every
	 * instance; downloadUrl stays null until a shortening request succeeds.
	 */
	private static String storeUrl;
	private static String downloadUrl;
	/**
	 * Keeps requestDownloadUrl to one shortening request at a time.
	 */
	private boolean requesting = false;

	protected Context context;
	ArrayList<VersionListener> listeners;
	private NotificationManager notificationManager;
	private Notification notification;
	
	protected AppUpdater(Context context) {
		this.context = context;
		listeners = new ArrayList<VersionListener>();
		requestDownloadUrl();
		checkUpdate(null, true);
	}

	public static AppUpdater getInstance(Context context) {
		if (instance == null)
			instance = new AppUpdater(context);
		else
			instance.requestDownloadUrl();
		return instance;
	}
	
	public synchronized void requestDownloadUrl() {
		// getInstance calls this on every access, so it returns at once when a link is known or a
		// request is already running.
		if (downloadUrl != null || requesting)
			return;
		
		StringBuffer url = new StringBuffer();
		String original = "https://m.vendor.example/appmng/download.php?os=android&pkg=" + context.getPackageName();

		try {
			url.append("https://m.vendor.example/appmng/api.php");
			url.append("?op=short");
			url.append("&url=");
			// The download-page address is URL-encoded because it travels as a query parameter of
			// the shortening request.
			url.append(URLEncoder.encode(original, "UTF-8"));

			HttpFetcher fetcher = new HttpFetcher(url.toString());
			requesting = true;
			fetcher.startWithListener(new HttpFetcher.Listener() {
				@Override
				public void onStart(HttpFetcher fetcher) {
				}
	
				@Override
				public void onProgress(HttpFetcher fetcher, int downByte) {
				}
	
				@Override
				public void onFinish(HttpFetcher fetcher, int statusCode) {
					if (statusCode == 200) {
						String body = fetcher.getText();
	
						try {
							JSONObject root = new JSONObject(body);
							JSONObject app = root.getJSONObject("app");
							// Only a SUCCESS result, compared without case, sets downloadUrl; any
							// other answer or malformed JSON leaves it null, so a later
							// getInstance tries again.
							if (app.getString("result").compareToIgnoreCase("SUCCESS") == 0) {
								downloadUrl = URLDecoder.decode(app.getString("url"), "UTF-8");
							}
						}
						catch (Exception e) {
						}
					}
					// Cleared for every status code so a failed attempt can be retried.
					requesting = false;
				}

			});
		}
		catch (Exception e) {
			e.printStackTrace();
			requesting = false;
		}
	}

	public synchronized void checkUpdate(VersionListener listener, boolean force) {
		boolean check = false;

		// A check runs when no version is known, when forced, or when 4 * 3600 * 1000 = 14,400,000
		// ms (four hours) have passed since the last answer.
		if (latestVersion == null || latestVersion.length() < 1)
			check = true;
		else if (force)
			check = true;
		else if (DateUtils.nowMillis() - checkTime >= 4 * 3600 * 1000)
			check = true;

		if (check) {
			hasLatest = false;

			// Listeners stay registered for later answers too; contains() keeps the same one from
			// being added twice.
			if (listener != null && !listeners.contains(listener))
				listeners.add(listener);

			// A call without a listener is dropped while an earlier request is still waiting,
			// since that answer will be handled anyway.
			if (listener == null && notified)
				return;

			notified = true;
			VersionChecker checker = new VersionChecker(context);
			checker.requestVersion(context, new VersionChecker.VersionCallback() {
				@Override
				public void onVersion(String version) {
					onLatestVersion(context, version);
				}
			});
		}
	}

	public static void onLatestVersion(Context context, String version) {
		AppUpdater updater = getInstance(context);

		// An empty answer, which VersionChecker gives on failure, is replaced by the installed
		// version name, so the app then counts as up to date.
		if (version == null || version.length() < 1)
			version = updater.getCurrentVersionName();

		if (version != null && version.length() > 0) {
			if (version != null && version.length() > 0) {
				updater.latestVersion = version;
				updater.hasLatest = true;
				updater.checkTime = DateUtils.nowMillis();
				updater.notifyListeners(version);
				Log.e("TSS", "LATEST VER :" + version);

				if (!updater.isUpToDate()) {
					// show notification
					if (context != null)
						updater.showUpdateNotification();
				}
			}
		}
	}

	private void showUpdateNotification() {
		if (notificationManager == null)
			notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		long when = System.currentTimeMillis();
		Resources res = context.getResources();

		String msg = res.getString(R.string.app_name);
		String titleText = res.getString(R.string.dlg_update_body);
		// Only the first line of the update dialog text is shown, e.g. "Line one\nLine two"
		// becomes "Line one"; a newline at index 0 leaves the text whole.
		int pos = titleText.indexOf('\n');
		if (pos > 0)
			titleText = titleText.substring(0, pos);

		Intent intent = DeviceInfoText.createIntent(context);
		// Nothing is posted when DeviceInfoText gives no intent to open.
		if (intent != null) {
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			notification = new Notification.Builder(context)
					.setSmallIcon(R.drawable.ic_launcher)
					.setTicker(msg)
					.setWhen(when)
					.setContentTitle(msg)
					.setContentText(titleText)
					.setContentIntent(pendingIntent)
					.setAutoCancel(true)
					.build();
			notification.number = 0;

			// A fixed id makes a later update notification replace the earlier one instead of
			// stacking.
			notificationManager.notify(19975, notification);
		}
	}

	protected synchronized void notifyListeners(final String version) {
		if (listeners == null)
			listeners = new ArrayList();

		// Clears the waiting mark set by checkUpdate; listeners stay registered, and one that
		// throws doesn't stop the rest.
		notified = false;
		VersionListener listener;
		for (int i = 0, icnt = listeners.size(); i < icnt; i++) {
			listener = listeners.get(i);
			try {
				listener.onVersion(version);
			}
			catch (Exception e) {
			}
		}
	}

	public String getLatestVersion() {
		// Gives null from the moment checkUpdate starts a new check until its answer arrives,
		// because checkUpdate clears hasLatest.
		if (hasLatest)
			if (latestVersion != null)
				return latestVersion;
		return null;
	}

	public boolean isUpToDate() {
		// With no known latest version the app is treated as current.
		if (latestVersion == null)
			return true;

		String cur = getCurrentVersionName();
		// A beta suffix is cut off before comparing, e.g. "2.1 BETA3" is compared as "2.1".
		int pos = cur.indexOf("BETA");
		if (pos >= 0)
			cur = cur.substring(0, pos).trim();

		return (compareVersions(cur, latestVersion) >= 0);
	}

	public int getCurrentVersionCode() {
		// Computed once from the version name and cached.
		if (currentVersionCode < 0)
			currentVersionCode = parseVersion(getCurrentVersionName());
		return currentVersionCode;
	}

	public String getCurrentVersionName() {
		if (currentVersionName == null) {
			try {
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				currentVersionName = pInfo.versionName;
			}
			catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				currentVersionName = "unknown";
			}
		}

		return currentVersionName;
	}

	// Reads the dot-separated parts as decimal digits of one number
	public static int parseVersion(String ver) {
		if (ver == null || ver.length() < 1)
			return 0;

		char[] exp = ver.toCharArray();
		for (int i = 0, icnt = exp.length; i < icnt; i++) {
			if (exp[i] == '.')
				exp[i] = ' ';
		}

		ver = new String(exp);

		// Example: "1.2.3" gives ((1*10)+2)*10+3 = 123; a part that isn't a number adds 0 but
		// still shifts, so "1.x.3" gives 103.
		int code = 0;
		String[] verTokens = ver.split(" ");
		for (int i = 0, icnt = verTokens.length; i < icnt; i++) {
			code *= 10;
			try {
				code += Integer.parseInt(verTokens[i]);
			}
			catch (Exception e) {
			}
		}

		return code;
	}

	public static int compareVersions(String verA, String verB) {
		// Parts are compared as integers and missing ones count as 0, so "1.2" equals "1.2.0" and
		// "1.10" against "1.9" gives 1 (10 > 9); the result is always -1, 0 or 1.
		String[] a = (verA == null || verA.length() < 1) ? new String[0] : verA.replace('.', ' ').split(" ");
		String[] b = (verB == null || verB.length() < 1) ? new String[0] : verB.replace('.', ' ').split(" ");
		for (int i = 0, icnt = Math.max(a.length, b.length); i < icnt; i++) {
			int partA = (i < a.length) ? versionPart(a[i]) : 0;
			int partB = (i < b.length) ? versionPart(b[i]) : 0;
			if (partA != partB)
				return (partA < partB) ? -1 : 1;
		}
		return 0;
	}

	/**
	 * A part that isn't a number counts as 0.
	 */
	private static int versionPart(String token) {
		try {
			return Integer.parseInt(token);
		}
		catch (Exception e) {
			return 0;
		}
	}

	public String getUpdateUrl() {
		// The shortened download link is used once requestDownloadUrl has stored it; until then a
		// store page with the package name and system language is built once and cached.
		if (downloadUrl == null || downloadUrl.length() < 1) {
			if (storeUrl == null) {
				StringBuffer url = new StringBuffer();

				url.append("https://play.google.com/store/apps/details?id=");
				url.append(context.getPackageName());
				url.append("&hl=");
				url.append(LanguageList.getSystemLanguage());
				storeUrl = url.toString();
			}
			return storeUrl;
		}
		else
			return downloadUrl;
	}
}
