/*
 * Tracks language support from two sources. Per instance, it keeps LanguagePack objects for
 * installed packages whose broadcast receivers answer the detect action, and reads each package's
 * languagepack_define JSON. In static state, it keeps PackInfo entries fetched by
 * DictionaryLoader, keyed by language code, plus the time of the last successful load. getInstance
 * builds the singleton, scans installed packs, then starts a remote load. Package change events
 * either rescan every installed pack or drop the packs of a removed package.
 */
package com.ralnelia.gkbd.language;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.ralnelia.gkbd.AppSettings;
import com.ralnelia.gkbd.loader.DictionaryLoader;
import com.ralnelia.gkbd.receiver.TSPackageReceiver;
import com.ralnelia.gkbd.util.DateUtils;
import com.ralnelia.gkbd.util.JsonLoader;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LanguagePackManager implements TSPackageReceiver.PackageChangeListener
{
  protected ArrayList<LanguagePack> packs;
  protected Context context;
  protected static LanguagePackManager instance = null;

  public static interface LoadCallback
  {
    // called even if there are no language support.
    void onLoaded();
  }
  
  public static LanguagePackManager getInstance(Context ctx)
  {
    // A null context before the first creation returns null and creates nothing.
    if (instance == null && ctx != null) {
      instance = new LanguagePackManager(ctx);
      
      instance.scanPacks();

      reload(ctx, null);
    }
    return instance;
  }
  
  
  /**
   * Null until a load returns at least one entry; lookups on null are caught and act as "not
   * found".
   */
  protected static Hashtable<String, PackInfo> languages;
  protected static long lastLoad = 0;
  /**
   * Five minutes, which is 300000 ms.
   */
  protected static final long LOAD_INTERVAL = 5 * 60 * 1000; // msec 
  private static DictionaryLoader loader;
  private static LoadCallback pendingCallback;
  
  public static boolean isLoaded(String code)
  {
    try {
      if (languages.containsKey(code)) return true;
    } catch (Exception e) {
      
    }
    return false;
  }

  public static void reload(Context ctx, final LoadCallback callback)
  {
    // A new callback cancels a load that is still running and starts over. With no callback, a
    // running load is left alone and this call returns.
    if (loader != null && callback != null) {
      loader.cancel();
      loader = null;
    }
    if (loader != null) return;

    boolean allowWifiOnly = AppSettings.getInstance(ctx).isDebugMode();
    // Static, so whichever callback was set by the most recent reload is the one notified.
    pendingCallback = callback;
    final DictionaryLoader current = new DictionaryLoader(ctx);
    loader = current;
    current.load(allowWifiOnly, new DictionaryLoader.ListCallback() {
      
      @Override
      public void onLoaded(ArrayList<PackInfo> result) 
      {
        if (result != null) {
          lastLoad = DateUtils.nowMillis();
          // A null result keeps the previous table and timestamp. A non-null result replaces the
          // whole table, and when that result is empty the table is left null.
          languages = null; // clear...
          
          int size = result.size(); 
          for (int i = 0; i < size; ++i) {
            if (languages == null) {
              languages = new Hashtable<String, PackInfo>();
            }
            PackInfo info = result.get(i);
            // A repeated code overwrites the earlier entry, so the last one in the result wins.
            languages.put(info.code, info);
          }
        }
        // A loader that was cancelled and replaced can still report back; this check stops it from
        // clearing the newer loader.
        if (loader == current) loader = null;
        if (pendingCallback != null) pendingCallback.onLoaded();
      }});
  }
  
  public static boolean isCacheFresh()
  {
    if (lastLoad == 0) return false;
    // With lastLoad 1000, a now of 300999 gives 299999, which is still fresh, while 301000 reaches
    // the limit and counts as stale.
    long interval = DateUtils.nowMillis() - lastLoad;
    if (interval >= LOAD_INTERVAL) {
      return false;
    }
    return true;
  }
  
  public static void applyLanguage(Context ctx, String langCode)
  {
    PackInfo info = null;
    try {
      if (languages.containsKey(langCode)) {
        info = languages.get(langCode);
      }
    } catch (Exception e) {
      
    }
    // Unknown codes, or a table that has not loaded yet, do nothing.
    if (info == null) return;
    
    AppSettings appSettings = AppSettings.getInstance(ctx);
    
    DictionaryLoader.openDownloadPage(ctx, info, appSettings.isDebugMode());
  }
  
  
  
  protected LanguagePackManager(Context ctx)
  {
    context = ctx;
    packs = null;
  }
  
  public int packCount()
  {
    try {
      return packs.size();
    } catch (Exception e) {
      return 0;
    }
  }
  
  public LanguagePack findPack(String langCode)
  {
    try {
      int cnt = packCount();
      for (int index = 0; index < cnt; ++index) {
        LanguagePack pack = packs.get(index);
        // Matches the code exactly, including case, and returns the first installed pack for it.
        if (pack.langCode != null && pack.langCode.equals(langCode)) {
          return pack;
        }
      }
    } catch (Exception e) {
      
    }
    return null;
  }
  
  
  
  public synchronized void uninstallPack(String packName)
  {
    Uri packageUri = Uri.fromParts("package", packName, null);
    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
    uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(uninstallIntent);
  }
  

  public synchronized void removePack(String packName)
  {
    // Starts the scan again after every removal, because removing an item shifts the later
    // indices, until no pack from that package remains.
    do
    {
      boolean removed = false;
      int cnt = packCount();
      for (int index = 0; index < cnt; ++index) {
        LanguagePack p = packs.get(index);
        if (p.packageName.equals(packName)) {
          p.close(); // close stream ....
          packs.remove(index);
          removed = true;
          break;
        }
      }
      if (!removed) break;
    } while (true);
  }
  
  public void clearPacks()
  {
    int cnt = packCount();
    if (cnt > 0) {
      for (int index = 0; index < cnt; ++index) {
        LanguagePack p = packs.get(index);
        // Each pack's streams are closed before the list is emptied.
        p.close();
      }
      while (packs.size() > 0) {
        packs.remove(0);
      }
    }
  }
  
  
  public void scanPacks()
  {
    // Drops and closes any earlier packs so that a rescan does not add duplicates.
    clearPacks();
    
    Resources resources;
    if (packs == null) packs = new ArrayList<LanguagePack>();
    
    Intent i = new Intent("com.ralnelia.gkbd.languagepack.TS_LANG_PACK_DETECT");
    PackageManager pm = context.getPackageManager();

    // Every package that registers a receiver for this action is treated as a language pack.
    List<ResolveInfo> packlist = pm.queryBroadcastReceivers(i, PackageManager.GET_RECEIVERS);
    
    for (ResolveInfo ri : packlist) {
      ApplicationInfo appInfo = ri.activityInfo.applicationInfo;
      String packageName = appInfo.packageName;
      
      try {
        resources = pm.getResourcesForApplication(appInfo);
       
        JSONObject json = null;
        try {
          json = JsonLoader.loadJson(resources, packageName, "languagepack_define");
          JSONArray langArray = json.getJSONArray("languagepack");
          
          
          int langCount = langArray.length();
          for (int langIndex = 0; langIndex < langCount; ++langIndex) {
            LanguagePack langPack = null;
            try {
              JSONObject langInfo = langArray.getJSONObject(langIndex);
              
              String langCode = JsonLoader.getString(langInfo, "langcode", null);
              String dicName = JsonLoader.getString(langInfo, "dic", null);
              String caseDicName = JsonLoader.getString(langInfo, "casedic", null);
              
              if (langCode != null) {
                int dicId = 0;
                // getIdentifier returns 0 for an unknown name, which LanguagePack treats as no
                // dictionary.
                if (dicName != null) dicId = resources.getIdentifier(dicName, "raw", packageName);
                
                int caseDicId = 0;
                if (caseDicName != null) caseDicId = resources.getIdentifier(caseDicName, "raw", packageName);
                langPack = new LanguagePack(context, appInfo, langCode, dicId, caseDicId);
                
              } // if (langCode != null)
            }
            catch (Exception e) {
              // skip an entry that cannot be read
              langPack = null;
            }

            // Entries without a langcode, or that fail to build, are skipped while the rest of the
            // package still loads.
            if (langPack != null) {
              packs.add(langPack);
            }
          } // for (...langCount)
        }
        catch (Exception e) {
          e.printStackTrace();
          Log.e("TSS", "ERROR read language pack");
        }
      }// try loading pack
      catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
        Log.e("TSS", "NameNotFoundException :" + e);
      }
    }
    
  }
  

  @Override
  public void onPackageChanged(String packageName, int bUpdate,
      String packageUri) {
    synchronized (this) {
      // 4: the package was removed
      if (bUpdate != 4) {
        // Any change other than removal rescans all installed packs.
        scanPacks();
      }else {
        removePack(packageName);
      }
    }
  }
  
}
