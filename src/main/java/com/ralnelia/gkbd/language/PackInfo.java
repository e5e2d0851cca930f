package com.ralnelia.gkbd.language;

/**
 * Plain holder for one available pack entry, keyed by its code.
 */
public class PackInfo {
  public String code;
  public String version;
  public String packageName;
  public String storeUrl;
}
