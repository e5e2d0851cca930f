/*
 * Wraps a language pack that another installed package provides. It reads that package's resources
 * and opens its dictionary and case dictionary raw resources on demand. Each stream is opened on
 * first request, marked at its start, and reset to that mark on later requests, so every caller
 * reads from the beginning. close drops both streams, so the next request opens them again.
 */
package com.ralnelia.gkbd.language;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.io.InputStream;

/*
 Language pack provided by another installed package,
 with optional dictionary and case dictionary raw resources.
 */

public class LanguagePack {
  protected Context context;
  public String packageName;
  public String langCode;
  protected Resources resources;
  /**
   * Raw resource id of the dictionary; 0 means the pack has none.
   */
  protected int dicResId;
  protected int caseResId;
  private InputStream dicStream;
  private InputStream caseStream;
  public String versionName;
  
  public LanguagePack(Context ctx, ApplicationInfo appInfo, String langCode, int dicResId, int caseResId) throws PackageManager.NameNotFoundException 
  {
    context = ctx;
    this.dicResId = dicResId;
    this.caseResId = caseResId;
    
    packageName = appInfo.packageName;
    this.langCode = langCode;
    
    PackageManager packageManager = context.getPackageManager();
    // Throws NameNotFoundException when the package's resources cannot be loaded, so no pack
    // object is built.
    resources = packageManager.getResourcesForApplication(appInfo);

    String vname = null;
    try {
      vname = packageManager.getPackageInfo(packageName, 0).versionName;
    }catch (Exception e) {
      
    }
    if (vname == null) {
      // Packages that report no version name are shown as "1.0.0".
      vname = "1.0.0";
    }
    versionName = vname;
  }
  
  public InputStream getDicStream()
  {
    // When dicResId is 0, the else branch resets a null stream; the exception is caught and null
    // is returned.
    if (dicResId != 0 && dicStream == null) {
      dicStream = openRaw(dicResId);
      if (dicStream != null) {
        dicStream.mark(0);
      }
    }else {
      try {
        dicStream.reset();
      }
      catch (Exception e) {
      }
    }
    return dicStream;
  }
  
  public InputStream getCaseStream()
  {
    if (caseResId != 0 && caseStream == null) {
      caseStream = openRaw(caseResId);
      if (caseStream != null) {
        caseStream.mark(0);
      }
    }else {
      try {
        caseStream.reset();
      }
      catch (Exception e) {
      }
    }
    return caseStream;
  }
  
  public void close()
  {
    try {
      dicStream.close();
    }catch (Exception e) {
      
    }
    try {
      caseStream.close();
    }catch (Exception e) {
      
    }
    // Setting both fields to null makes the next get call reopen its resource instead of resetting
    // a closed stream.
    caseStream = null;
    dicStream = null;
  }
  
  private InputStream openRaw(int resId)
  {
    try {
      return resources.openRawResource(resId);
    }
    catch (Exception e) {
      return null;
    }
  }
  
  
}
