/*
 * Builds one language entry from a JSON object: code, localized and English names, default
 * keyboard layout name, optional settings activity class and dictionary flags. The constructor
 * reads defaultkeyboard before loadNames, so loadNames fills in the layout name only when the JSON
 * has none. nativeAbbr is read after loadNames because its default is the capitalized code that
 * loadNames computes.
 */
package com.ralnelia.gkbd.language;

import android.content.Context;

import com.ralnelia.gkbd.util.JsonLoader;
import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.util.StringUtils;

import org.json.JSONObject;

public class LanguageInfo {
  public String code;
  private String englishName;
  public String name;
  private String nativeAbbr;
  public boolean useDic;
  private String capitalizedCode;
  public String defaultKeyboard = null; // layout resource name
  private String displayName = null;
  
  public Class<?> settingActivity = null;
  public boolean privateDic;
  
  public LanguageInfo(Context ctx, JSONObject obj)
  {
    String langCode = JsonLoader.getString(obj, "iso", "xx");
    String settingActivityName = JsonLoader.getString(obj, "settingactivity", null);
    settingActivity = null;
    if (settingActivityName != null) {
      // The JSON gives a class name relative to the app package; if that class is not found,
      // settingActivity stays null.
      String className = ctx.getPackageName() + "." + settingActivityName;
      try {
        settingActivity = Class.forName(className);
      }
      catch (ClassNotFoundException e) {
        settingActivity = null;
      }
    }
    
    defaultKeyboard = JsonLoader.getString(obj, "defaultkeyboard", null);
    useDic = JsonLoader.getBoolean(obj, "usedic", true);
    privateDic = JsonLoader.getBoolean(obj, "privatedic", false);
    
    // Sets code and capitalizedCode, which the nativeabbr default on the next line needs.
    loadNames(ctx, langCode);
    
    nativeAbbr = JsonLoader.getString(obj, "nativeabbr", capitalizedCode);
  }
  

  public String getCapitalizedCode() 
  {
    return capitalizedCode;
  }
  
  public String getNativeAbbr()
  {
    if (nativeAbbr == null) return getCapitalizedCode();
    return nativeAbbr;
  }
  
  private void loadNames(Context ctx, String lang)
  {
    code = StringUtils.toLower(lang);
    // Upper-cases only the first character, so code "de" becomes "De".
    capitalizedCode = StringUtils.toUpper(code.substring(0, 1)) + code.substring(1);
    ResourceResolver resolver = ResourceResolver.getInstance(ctx);
    name = resolver.getStringByName("@string/lang_name_" + code, "Unknown");
    englishName = resolver.getStringByName("@string/lang_engname_" + code, "");
    if (defaultKeyboard == null) {
      // With no layout given, code "de" yields "kbd_de_qwerty".
      defaultKeyboard = "kbd_" + code + "_qwerty";
    }
  }
  

  public String getDisplayName()
  {
    // Built once and cached; a name N with English name E gives "N(E)", and an empty English name
    // leaves just N.
    if (displayName == null) {
      displayName = name;
      if (englishName != null && englishName.length() > 0) {
        displayName += "(" + englishName + ")";
      }
    }
    return displayName;
  }
  
  static public boolean isCjk(String code)
  {
    // Matches by prefix after lowering, so "JA" and "zh-TW" both count as CJK.
    if (code == null) return false;
    code = StringUtils.toLower(code);
    if (code.startsWith("ja")) return true;
    if (code.startsWith("zh")) return true;
    
    return false;
  }

}
