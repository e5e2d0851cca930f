/*
 * Holds the app's supported languages as a process-wide singleton built from the JSON data named
 * keylanguage_def. Each entry of its "language" array becomes a LanguageInfo, in file order. load
 * must run before getInstance or the static getNativeAbbr can return the list, since getInstance
 * only returns what load stored. Lookups match codes without regard to case, and failures end in
 * null or zero instead of an exception.
 */
package com.ralnelia.gkbd.language;

import android.content.Context;

import com.ralnelia.gkbd.util.JsonLoader;
import com.ralnelia.gkbd.util.StringUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageList {
  
  LanguageInfo[] languages;
  protected static LanguageList instance = null;
  
  public static LanguageList load(Context ctx) throws Exception
  {
    if (instance == null) {
      // Parsed only on the first call; later calls return the same list even with a different
      // context.
      JSONObject json = JsonLoader.loadJsonFromContext(ctx, DATANAME_KEY_LAYOUT);
      instance = new LanguageList(ctx, json);
    }
    return instance;
  }
  
  public static LanguageList getInstance()
  {
    return instance;
  }
  
  public static String getNativeAbbr(String code)
  {
    // Depends on load having already run, because getInstance does not create the list.
    LanguageInfo info = getInstance().findLanguage((CharSequence)code);
    if (info != null) {
      return info.getNativeAbbr();
    }
    return null;
  }
  
  public static boolean isRightToLeft(String code)
  {
    // Only two-letter codes are checked, so a longer code such as "ar-EG" returns false.
    if (code != null && code.length() == 2) {
      String lower = StringUtils.toLower(code);
      return lower.equals("ar") || lower.equals("fa") || lower.equals("ur") || lower.equals("he");
    }
    return false;
  }
  
  private LanguageList(Context ctx, JSONObject obj) throws JSONException
  {
    JSONArray langArray  = obj.getJSONArray("language");
    languages = new LanguageInfo[langArray.length()];
    int cnt = languages.length;
    for (int i = 0; i < cnt; ++i) {
      languages[i] = new LanguageInfo(ctx, langArray.getJSONObject(i));
    }
  }
  
  public String[] getCodes()
  {
    try {
      String[] ret = new String[languages.length];
      int cnt = languages.length;
      for (int i = 0; i < cnt; ++i) {
        ret[i] = languages[i].code;
      }
      return ret;
    } catch (Exception e) {
      // Returns the codes in the same order as the language array.
      return null;
    }
  }  
  
  public LanguageInfo getLanguage2(int index) 
  {
    try {
      // An index outside the array is caught and gives null.
      return languages[index];
    } catch (Exception e) {
      return null;
    }
  }
  
  public static String getSystemLanguage()
  {
    return Locale.getDefault().getLanguage();
  }
  
  public boolean hasLanguage(CharSequence lang)
  {
    if (lang == null) return false;
    return (findLanguage(lang) != null);
  }
  
  public LanguageInfo findLanguage(CharSequence lang)
  {
    if (lang == null) return null;
    String lang_temp = lang.toString();
    // An empty string gives null without scanning.
    if (lang_temp.length() < 1) return null;
    try {
      int cnt = languages.length;
      for (int i = 0; i < cnt; ++i) {
        // The first entry whose code matches, ignoring case, is returned; later duplicates are
        // never reached.
        if (languages[i] != null && languages[i].code != null && languages[i].code.equalsIgnoreCase(lang_temp)) {
          return languages[i];
        }
      }
    } catch (Exception e) {
      
    }
    return null;
  }
  
  public int size()
  {
    try {
      return languages.length;
    } catch (Exception e) {
      return 0;
    }
  }
  
  public static final String DATANAME_KEY_LAYOUT = "keylanguage_def";
}
