/*
 * Keeps the keyboard's key/value settings in a single-table database behind an in-memory
 * Hashtable, and tracks the install time and related timing flags. The singleton's constructor
 * fills the cache from stored rows, adds defaults from PrefTable for missing keys and writes the
 * whole cache back, then runs a one-time migration of an older shared-preference value and may
 * start a network time sync. Every typed getter and setter goes through getSetting/putSetting, so
 * reads come from the cache and writes reach both cache and table. Install time lives in a file on
 * external storage when it is mounted, otherwise under the "install_date" setting.
 */
package com.ralnelia.gkbd.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralnelia.gkbd.database.AppDatabaseHelper;
import com.ralnelia.gkbd.database.FqusDatabase;
import com.ralnelia.gkbd.language.LanguageList;
import com.ralnelia.gkbd.loader.AppUpdater;
import com.ralnelia.gkbd.framework.TSPreferenceActivity;
import com.ralnelia.gkbd.pref.PrefItem;
import com.ralnelia.gkbd.pref.PrefTable;
import com.ralnelia.gkbd.skin.SkinManager;
import com.ralnelia.gkbd.util.RecycledStringBuilder;
import com.ralnelia.gkbd.util.DateUtils;
import com.ralnelia.gkbd.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class SettingsStore extends AppDatabaseHelper implements TSPreferenceActivity.PrefStorage {
	private static final String[] createStatements = {
			"CREATE TABLE IF NOT EXISTS settings( "
			+"skey TEXT, "
			+"sval text not null);"
	};

	/**
	 * Holds every setting as a string; reads are served only from here, never from the table.
	 */
	private Hashtable<String, String> settingsCache;
	
	/**
	 * Created lazily on first call, using the first caller's context; later calls return the same
	 * object whatever context they pass.
	 */
	public static SettingsStore getInstance(Context c) {
		if (instance == null)
			instance = new SettingsStore(c, buildDbName(c, "settings"), createStatements);
		
		return instance;
	}
	
	private static SettingsStore instance = null;
	
	private RecycledStringBuilder sqlBuilder = new RecycledStringBuilder();

	/**
	 * Order matters: stored rows load first, so defaults from loadDefaultSettings only fill keys
	 * the table lacks, and applyCachedSettings then writes those defaults to the table. If open()
	 * fails, the cache stays empty and every getter returns its own default.
	 */
	private SettingsStore(Context c, String dbName, String[] sql) {
		super(c, dbName, sql);
		settingsCache = new Hashtable<String, String>();
		if(!open()) {
			Log.e("SETTINGS", "Can't Open DB");
			return;
		}

		loadSettingsFromDb();
		loadDefaultSettings();
		applyCachedSettings();
		
	    migrateOldHangulSettings();

		checkTimeSync(false);
	}

	/**
	 * Syncs when forced, or when the install-date file is not there yet, so a normal start with
	 * the file present makes no network call.
	 */
	private void checkTimeSync(boolean forceTimeSync) {
		boolean isFileExists = FileUtils.fileExists(appContext, getInstallFilePath());

		if (forceTimeSync) {
			requestTimeSync();
		} else if (!isFileExists) {
			requestTimeSync();
		}
	}
	
	/**
	 * Offline, the install time falls back to getInstallDate(), which stores the current time if
	 * none was recorded. Online, the task's result reaches applySyncedTime on the main thread
	 * through onPostExecute.
	 */
	private void requestTimeSync() {
		if (!isNetworkConnected(appContext)) {
			saveInstallDate(getInstallDate().getTime());
		} else {
		    // fetch the current time from the network
		    new TimeSyncTask().execute("http://api.timezonedb.com/v2/get-time-zone?key=YOUR_API_KEY&format=xml&by=zone&zone=Asia/Seoul");
		}
	}
	
	/**
	 * Returns the stored install time as a millisecond string. With storage unmounted it reads the
	 * "install_date" setting; otherwise it joins the file's lines and trims them. A missing or
	 * unreadable file falls back to the package's first-install time, which is then saved.
	 */
	private String readInstallDateFile( ) {
		if (!isExternalStorageReady()) {
			return getString( "install_date", null);
		}
		
		try {
			String date  = "";
			StringBuffer inputBuffer = new StringBuffer();
			
			File settingFile = new File( getInstallFilePath());
			
			BufferedReader br = new BufferedReader(new FileReader(settingFile));
			String line = br.readLine();
			
	 		while (line != null){	           
	            inputBuffer.append(line+'\n');
	            line = br.readLine();
	        }
	 		
	 		date = inputBuffer.toString().trim();
	 		br.close(); 
	 		
			return date;
	 		
		} catch(FileNotFoundException fe) {
			return readInstallDateFromPackage();
		} catch(Exception e) {
			e.printStackTrace();
			return readInstallDateFromPackage();
		}
	}

	/**
	 * On success the package's first-install time is both saved and returned. If the package
	 * lookup fails, the current time is saved but null is returned, so callers treat this call as
	 * having no date.
	 */
	private String readInstallDateFromPackage() {
		try {
			PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0 );
			saveInstallDate( pi.firstInstallTime );
			return String.valueOf(pi.firstInstallTime);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		saveInstallDate( new Date().getTime() );
		return null;
	}
	
	/**
	 * Result code 0 means parseTimeResponse produced a usable timestamp; code 1 leaves everything
	 * unchanged.
	 */
	private void applySyncedTime(int result, long timeMillis) {
		if(result == 1) {
			//동기화 실패하면 파일은 없으므로 다음에 다시 핸들 함
			return;
		} else if (result == 0) {
			SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
			formatter.format( new Date(timeMillis));
			
			saveInstallDate( timeMillis);
		}
	}

	/**
	 * The file is overwritten with one line holding the millisecond value, which
	 * readInstallDateFile reads back and trims. When storage is not mounted the value goes to the
	 * "install_date" setting instead.
	 */
	private void saveInstallDate( long date_millis) {
		if (!isExternalStorageReady()) {
			putString("install_date", String.valueOf(date_millis));
			return;
		}
		
		String date = String.valueOf(date_millis);
		try {
			//날짜 저장
			FileUtils.existsOrCreateFile(appContext, getInstallFilePath(), true);
			File settingFile = new File( getInstallFilePath());
			FileWriter fw = new FileWriter(settingFile, false);
			PrintWriter pw = new PrintWriter(fw);
			pw.println(date);
			pw.close();
		    
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * True only when markCheckTime was called less than three minutes ago; for example, a mark
	 * 120000 ms old is under 180000 ms and gives true. With no mark stored it returns false.
	 */
	public boolean isCheckedRecently() {
		long timeMillis = DateUtils.nowMillis();

		String check_time = getCheckTime();
		if( check_time == null ) {
			return false;
		}
		
		SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
		String checkTime = formatter.format( new Date(Long.parseLong(check_time)));
		String currentTime  = formatter.format( new Date(timeMillis));
		
		// Despite its name this is one minute in milliseconds (60000).
		long kiloMilliseconds = 1000 * 60;
		int checkInveralTime = 3;
		long diff =  timeMillis - Long.parseLong(check_time);
		if( diff < kiloMilliseconds * checkInveralTime ) {
			return true;
		}
		
		return false;
	}
		
	public void markCheckTime() {
		putString( "check_time", String.valueOf(DateUtils.nowMillis()) );
	}
	
	private String getCheckTime() {
		return getString( "check_time", null);
	}
	
	/**
	 * Decodes the stream as UTF-8 in 1024-char chunks and closes it even if reading throws. A null
	 * stream gives an empty string.
	 */
	public String readStream(InputStream is) throws IOException {
	    if (is != null) {
	        Writer writer = new StringWriter();

	        char[] buffer = new char[1024];
	        try {
	            Reader reader = new BufferedReader(
	                    new InputStreamReader(is, "UTF-8"));
	            int n;
	            while ((n = reader.read(buffer)) != -1) {
	                writer.write(buffer, 0, n);
	            }
	        } finally {
	            is.close();
	        }
	        return writer.toString();
	    } else {        
	        return "";
	    }
	}
	
	/**
	 * With no active network, reports not connected instead of calling into a missing NetworkInfo.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() == null) {
			return false;
		}
		return cm.getActiveNetworkInfo().isConnected();
	}
	
	/**
	 * Fetches the zone time in the background and parses it on the main thread, where it may write
	 * the install date.
	 */
	private class TimeSyncTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... urls) {
			return fetchUrl(urls);
		}

		@Override
		protected void onPostExecute(String result) {
			parseTimeResponse(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * On any failure it returns the exception message, which parseTimeResponse then rejects
		 * because it lacks the timestamp tags.
		 */
		protected String fetchUrl(String... urls) {
			String urlString = urls[0];
	        InputStream is = null;
	        try {
	            URL url = new URL(urlString);
	            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	            is = new BufferedInputStream(conn.getInputStream() );

	            String contentAsString = readStream(is);
	            return contentAsString;
	        } catch (Exception e) {
			System.out.println(e.getMessage());
			return e.getMessage();
	        }
		}
		
		/**
		 * The offset 11 skips the opening tag; both "<timestamp>" and "<gmtOffset>" are 11
		 * characters long. Both values are seconds and are scaled to milliseconds; for example
		 * timestamp 1000 with offset 32400 gives (1000 - 32400) * 1000 = -31400000. Missing
		 * timestamp tags or an empty reply give code 1.
		 */
		protected void parseTimeResponse(String xml) {
			long timestamp = 0;
	        int resultCode = 0;
			if( xml == null || xml.length() == 0 || xml.indexOf("<timestamp>") == -1 || xml.indexOf("</timestamp>") == -1) {
				System.out.println("Error $$$$$$$$$");
				resultCode = 1;
			} else {
				String timestampStr = xml.substring(xml.indexOf("<timestamp>") + 11, xml.indexOf("</timestamp>"));
				String offsetStr = xml.substring(xml.indexOf("<gmtOffset>") + 11, xml.indexOf("</gmtOffset>"));
				
				System.out.println(timestampStr);
				
				try {
					timestamp = Long.parseLong(timestampStr) * 1000 - Long.parseLong(offsetStr) * 1000; // subtract the GMT offset from the zone timestamp
				} catch (NumberFormatException e) {
					resultCode = 1;
				}
			}
			
			applySyncedTime(resultCode, timestamp);
		}
	}
		
    /**
     * Only a read-write mount counts as ready; a read-only mount and every other state route
     * install-date reads and writes to the settings table.
     */
    boolean isExternalStorageReady() {
    	
    	String state = Environment.getExternalStorageState();
    	boolean isExistsInstallDate =  FileUtils.fileExists(appContext, getInstallFilePath());
    	
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		//미디어 리드/라이트 모두 가능
    		return true;
    		
    	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
    		//리드만 가능
    		return false;
        }
    	
    	return false;
    }
    
    /**
     * The install-date file sits in hidden folders under the public Pictures directory, so it is
     * outside the app's own data.
     */
    public static String getInstallFilePath() {
    	
    	StringBuffer strBuffer = new StringBuffer();
		String sdCardPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
		
		strBuffer.append(sdCardPath).append(File.separator)
				.append(".tsappimg/.kdb/").append(".external_conf");
		
		return strBuffer.toString();
    }
    
    public void setOnlineSkinVersionShown(long rev) {
    	
    	// Zero and negative revisions are ignored, so a stored revision is never reset through
    	// this method.
    	if( rev <= 0) {
    		return;
    	}
    	putString( "ONLINE_SKIN_VER_SHOWN", String.valueOf(rev) );
    }
    
    /**
     * Returns 0 when nothing is stored or the stored text is not a number.
     */
    public long getOnlineSkinVersionShown() {
    	String rev = getString( "ONLINE_SKIN_VER_SHOWN", "0");
    	if( rev == null ) {
    		return 0;
    	}
    	
    	long LongRev;
    	try {
    		LongRev = Long.parseLong(rev);
    	} catch(Exception e) {	
    		return 0;
    	}
    	
    	return LongRev;
    }
    
	/**
	 * Writes every cached entry through persistSetting; called after defaults are merged, so it
	 * stores them in the table as well.
	 */
	private void applyCachedSettings() {
		if(!isOpen())
			return;
	
		if(settingsCache == null)
			return;
		
		for(Map.Entry<String, String> setting : settingsCache.entrySet()) {
			persistSetting(setting.getKey(), setting.getValue());
		}
	}
	
	/**
	 * Static cache, filled on the first get and replaced on every set.
	 */
	private static String numpadKeyString = null;
	public String getNumpadKeyString() {
		if(numpadKeyString == null)
			numpadKeyString = getString("numpadkeystring", "1234567890");
		
		return numpadKeyString;
	}
	
	/**
	 * Always stores exactly ten characters: the trimmed input is padded with the digit of its
	 * current length mod 10 and cut at ten. For example "123" becomes "1233456789", and a blank
	 * string becomes "0123456789". A null or empty input starts from "1234567890".
	 */
	public void setNumpadKeyString(String s) {
		int len;
		if(s != null && s.length()>=1) {
			len = s.length();
		} else {
			s = "1234567890";
			len = s.length();
		}
		
		s = s.trim();
		len = s.length();
		while(len < 10) {
			s = s + len%10;
			len = s.length();
		}
		
		if(len > 10) {
			s = s.substring(0, 10);
			len = s.length();
		}
		
		putString("numpadkeystring", s);
		numpadKeyString = s;
	}
	
	/**
	 * A missing key gives a null string, which parseInt rejects, so missing and non-numeric values
	 * both return def.
	 */
	@Override
	public int getInt(String key, int def) {
		int result;
		try {
			result = Integer.parseInt(getSetting(key, null));
		} catch(Exception e) {	
			result = def;
		}
		
		return result;
	}
	
	@Override
	public void putInt(String key, int value) {
		putSetting(key, String.valueOf(value));
	}
	
	/**
	 * Only the exact lowercase text "true" counts as true.
	 */
	@Override
	public boolean getBoolean(String key, boolean def) {
		String val = getSetting(key, def ? "true" : "false");
		if(val == null)
			return def;
		return val.equals("true");
	}
	
	@Override
	public void putBoolean(String key, boolean value) {
		putSetting(key, value ? "true" : "false");
	}
	
	@Override
	public String getString(String key, String def) {
		return getSetting(key, def);
	}	
	
	@Override
	public void putString(String key, String value) {
		putSetting(key, value);
	}
	
	/**
	 * A key that is missing or maps to null returns def.
	 */
	private String getSetting(String key, String def) {
		String val;
		try {
			val = settingsCache.get(key);
			if(val == null)
				val = def;
		} catch(Exception e) {
			val = def;
		}
		return val;
	}
	
	/**
	 * Null is stored as an empty string. An unchanged value returns early, so no database write
	 * happens; otherwise the cache is updated first and then the table.
	 */
	private void putSetting(String key, String value) {
		if(value == null)
			value = "";
		
		String exVal = settingsCache.get(key);
		if(exVal != null && exVal.equals(value))
			// no need to update
			return; 
		
		if( settingsCache.containsKey(key) == true)
			settingsCache.remove(key);
		settingsCache.put(key, value);

		persistSetting(key, value);
	}
	
	/**
	 * The shared builder is cleared first because each call reuses it. The row count on the
	 * escaped key picks UPDATE for an existing key and INSERT for a new one. The method returns
	 * false without writing when the database is closed.
	 */
	private boolean persistSetting(String key, String value) {
		if(!isOpen())
			return false;
		
		if(value == null)
			value = "";

		sqlBuilder.clear();
		
		String where = 
				 "skey " +"='"+ escapeSql(key) + "'";
		
		if( countRows( "settings", where) > 0 ) {
			sqlBuilder.append("UPDATE ");
			sqlBuilder.append("settings");
			sqlBuilder.append(" set sval =");
			sqlBuilder.append("'" + escapeSql(value) + "'");
			sqlBuilder.append(" WHERE ");
			sqlBuilder.append(where);
			sqlBuilder.append(";");
		} else {
			sqlBuilder.append("INSERT INTO ");
			sqlBuilder.append("settings");
			sqlBuilder.append(" (skey,sval) VALUES (");
			sqlBuilder.append("'" + escapeSql(key) + "'");
			sqlBuilder.append(",'" + escapeSql(value) + "'");
			sqlBuilder.append(");");
		}
		return execute2(sqlBuilder.toString());
		
	}

	
	/**
	 * The loop reads the current row before advancing, so the cursor's starting row is read first.
	 * A row whose read throws is skipped.
	 */
	private void loadSettingsFromDb() {
		Cursor cur = query("settings",
				new String[] {"skey", "sval"},
				null, null);
		if(cur == null)
			return;
		
		do {
			try {
				String key = cur.getString(0);
				String value = cur.getString(1);
				
				settingsCache.put(key, value);
			} catch(Exception e) {
				
			}
		} while(cur.moveToNext());
		
		cur.close();
	}
	
	/**
	 * Walks PrefTable by index until getItem returns null. Only bool, int and string items are
	 * taken, and only for keys not already cached, so values loaded from the table take priority.
	 */
	private void loadDefaultSettings() {
		PrefTable instance = PrefTable.getInstance(appContext);

		PrefItem item;
		
		for(int i=0;(item=instance.getItem(i))!=null;i++) {
			try {
				if(!(item.type.equals("bool") || item.type.equals("int") || item.type.equals("string")))
					continue;

				boolean add = false;
			
				if(!settingsCache.containsKey(item.key))
					add = true;
				
				if(add)
					settingsCache.put(item.key, item.value);
				
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}


	/****************************************************************************
	 * Helper methods for commonly used settings.
	 ****************************************************************************/
	
	public boolean isNoticeShown() {
		return getBoolean(noticeShownKey, false);
	}

	public void setNoticeShown() {
		putBoolean(noticeShownKey, true);
	}
	
	public String getCurrentSkin() {
		return getSetting("currentskin", SkinManager.getDefaultSkinId());
	}
	
	public void setCurrentSkin(String skinId) {
		putSetting("currentskin", skinId);
	}
	
	public String getMainLang() {
		return getSetting("mainlang", LanguageList.getSystemLanguage());
	}
	
	public String getMainLangExceptEng() {
		return getSetting("mainlangexcepteng", LanguageList.getSystemLanguage());
	}
	
	/**
	 * Also updates the non-English language unless the id is null, shorter than two characters, or
	 * "en".
	 */
	public void setMainLang(String langId) {
		putSetting("mainlang", langId);
		setMainLangExceptEng(langId);
	}
	
	public void setMainLangExceptEng(String langId) {
		
		if(langId==null)
			return;
		
		if(langId.length()<2)
			return;
		
		if(langId.equals("en"))
			return;
		
		putSetting("mainlangexcepteng", langId);
	}
	
	public int getLastToolbar(int def) {
		return getInt("lasttoolbar", def);
	}
	
	public void setLastToolbar(int id) {
		putInt("lasttoolbar", id);
	}
	
	/**
	 * Records the last active mode only for modes other than "one_hand_none", so turning the mode
	 * off keeps the previous choice.
	 */
	public void setOneHandMode(String mode) {
		putSetting("use_one_hand_mode", mode);

		if(!mode.equals("one_hand_none"))
			putSetting("last_one_hand_mode", mode);		
	}
	
	/**
	 * Reading also refreshes "last_one_hand_mode" when a mode other than "one_hand_none" is
	 * active.
	 */
	public String getOneHandMode() {
		String mode = getSetting("use_one_hand_mode", "one_hand_none");

		if(!mode.equals("one_hand_none"))
			putSetting("last_one_hand_mode", mode);
		
		return mode;
	}
	
	public boolean isOneHandMode() {
		return !getOneHandMode().equals("one_hand_none");
	}
	
	public boolean isUseAidic( ) {
		return getBoolean("use_aidic", true);
	}
	
	public boolean isUseAutocap() {
		return getBoolean("use_autocap", false);
	}
	
	public boolean isUseAutopunc() {
		return getBoolean("use_autopunc", false);
	}
	
	public boolean isUseAutocomplete() {
		return getBoolean("use_autocomplete", true);
	}
	
	public int getKbdSize() {
		return getInt("kbd_size", 4);
	}
	
	public boolean isUseCustomSkin() {
		return getBoolean("usecustomskin", false);
	}
	
	public int getKeyTransparency() {
		return getInt("key_transparency", 0);
	}
	
	public boolean isUseFullscreen() {
		return getBoolean("use_fullscreen", true);
	}
	
	public boolean isUseKeyBubble() {
		return getBoolean("use_key_bubble", true);
	}
	
	public boolean isNeedLangGuide() {
		return getBoolean("need_lang_guide", true);
	}
	
	public void setNeedLangGuide(boolean needLangGuide ) {
		putBoolean("need_lang_guide", needLangGuide);
	}
	
	public boolean isUseEngKey() {
		return getBoolean("use_engkey", false);
	}
	
	public boolean isUseEmojiKey() {
		return getBoolean("use_emojikey", false);
	}
	
	public boolean isUseTrace() {
		return getBoolean("use_trace", true);
	}
	
	public boolean isUseDic() {
		return getBoolean("use_dic", true);
	}
	
	public int getTraceDuration() {
		return getInt("trace_duration", 10);
	}
	
	public String getTraceEffect() {
		return getString("trace_effect", null);
	}
	
	public boolean isUseKeySound() {
		return getBoolean("use_keysound", true);
	}
	
	public String getKeyTone() {
		return getString("key_tone", "keytone_default");
	}
	
	public int getKeyToneVol() {
		return getInt("key_tone_vol", 5);
	}
	
	public boolean isUseKeyToSound() {
		return getBoolean("use_key_to_sound", false);
	}
	
	public boolean isUseKeyVib() {
		return getBoolean("use_key_vib", true);
	}
	
	public int getKeyVibDuration() {
		return getInt("key_vib_duration", 5);
	}
	
	public void setUseToolbar(boolean toolbar) {
		putBoolean("use_toolbar", toolbar);
	}
	
	public boolean isUseToolbar() {
		return getBoolean("use_toolbar", true);
	}
	
	/**
	 * Returns null when the file is missing or cannot be read; the stream is closed whichever way
	 * the read ends.
	 */
	public static Bitmap loadSkinBackground(Context ctx, boolean landscape) {
		Bitmap bm = null;
		String fileName;
		FileInputStream fs = null;
		
		fileName = getSkinImagePath(ctx, landscape);
		
		try {
			fs = new FileInputStream(fileName);
			bm = BitmapFactory.decodeStream(fs);
		} catch(Exception e) {
			
		} finally {
			if(fs != null)
				try { fs.close(); } catch(Exception e) {} 
		}
		
		return bm;
	}
	
    /**
     * Builds the path from the app's files directory and package name; landscape picks the second
     * name in skinBackgroundFiles, portrait the first.
     */
    public static String getSkinImagePath( Context context, boolean landscape ) {
		StringBuffer strBuffer = new StringBuffer();
		String sdCardPath = FileUtils.getFilesDirPath(context);
		String pkgname = context.getPackageName();
		
		strBuffer.append(sdCardPath).append(File.separator)
				 .append(pkgname).append(File.separator)
				 .append(landscape ? skinBackgroundFiles[1] : skinBackgroundFiles[0]);
		
		return strBuffer.toString();
    }
    
	static final String[] skinBackgroundFiles = {
		"bg_for_port.png",
		"bg_for_land.png"
	};
	
	/**
	 * The first call with no stored date stores the current time, so later calls return that same
	 * moment.
	 */
	public Date getInstallDate( ) {
		String check_time = getString( "install_date", null);
		if( check_time == null ) {
			long currDate = DateUtils.nowMillis();
			 putString( "install_date", String.valueOf(currDate));
			 return new Date( currDate );
		} else {
			return new Date(Long.parseLong(check_time));
		}
	}
	
	/**
	 * True only between five minutes and one day after install; for example, ten minutes is 600000
	 * ms, above 300000 and below 86400000, giving true. With no install date it forces a time sync
	 * and returns false.
	 */
	public boolean isRecentlyInstalled() {
		long timeMillis = DateUtils.nowMillis();	
		String install_date = readInstallDateFile();
		if( install_date == null){
			checkTimeSync(true);
			return false;
		}
		
		SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
		String installTime = formatter.format( new Date(Long.parseLong(install_date)));
		String currentTime = formatter.format( new Date(timeMillis));
		
		long kiloMilliseconds = 1000 * 60;
		int key_click_check_time = 5;
		long diff =  timeMillis - Long.parseLong(install_date);
		if( diff > key_click_check_time * kiloMilliseconds &&
				diff < 1 * (1000 * 60 * 60 * 24)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Whole days by integer division, so 36 hours (129600000 ms) gives 1. With no install date it
	 * forces a time sync and returns 0.
	 */
	public int getDaysSinceInstall( ) {
		long timeMillis = DateUtils.nowMillis();	
		String install_date = readInstallDateFile();
		if( install_date == null) {
			checkTimeSync(true);
			return 0;
		}
		
		SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
		String installTime = formatter.format( new Date(Long.parseLong(install_date)));
		String currentTime = formatter.format( new Date(timeMillis));
		
		long diff =  timeMillis - Long.parseLong(install_date);
		int nDiffhours = (int) (diff /  (1000 * 60 * 60 * 24) );
		
		return nDiffhours;
	}
	
	public boolean isOldSettingApplied() {
		return getBoolean("oldVerSettingApplyed", false);
	}
	
	public static String noticeReadyKey = "NOTICE_WAS_READY";
	public static String noticeShownKey = "NOTICE_WAS_SHOWN";
    
	/**
	 * Static cache; -1 means not read yet, and a missing "OLD_VERSION" reads as 0.
	 */
	private static int oldVersion = -1;
	public int getOldVersion() {
		if(oldVersion < 0) {
			String oldVer = getString("OLD_VERSION", null);
			if(oldVer == null)
				oldVersion = 0;
			else oldVersion = Integer.valueOf(oldVer);
		}
		
		return oldVersion;
	}
	
	/**
	 * Stores the running version code and refreshes the cached value; nothing is stored when
	 * AppUpdater gives no instance.
	 */
	public void updateOldVersion() {
		AppUpdater updator = AppUpdater.getInstance(appContext);
		if(updator == null)
			return;
		
		int ver = updator.getCurrentVersionCode();
		putString("OLD_VERSION", String.valueOf(ver));		
		
		oldVersion = ver;
	}
	
	/**
	 * Runs once: the flag is set at the end even when no layout was matched, so later starts skip
	 * it. Only the four stored values checked below map to a Korean layout, which is written to
	 * FqusDatabase for "ko".
	 */
	private void migrateOldHangulSettings() {

		if (isOldSettingApplied())
			return;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
		String keytype = null;

		String hangulKeyType;
		hangulKeyType = pref.getString("select_hangul_mode", null);

		if (hangulKeyType != null) {
			if (Integer.toString(-3).equals(hangulKeyType))
				keytype = "kbd_ko_qwerty";
			else if (Integer.toString(-4).equals(hangulKeyType))
				keytype = "kbd_ko_danmoeum";
			else if (Integer.toString(-5).equals(hangulKeyType))
				keytype = "kbd_ko_chunjiin";
			else if (Integer.toString(-6).equals(hangulKeyType))
				keytype = "kbd_ko_naragul";
		}

		if (keytype != null) {
			FqusDatabase db = FqusDatabase.getInstance(appContext);

			if (db != null) {
				db.setKeyboardLayout("ko", keytype);
				db.close();
			}
		}

		putBoolean("oldVerSettingApplyed", true);
	}

	
}
