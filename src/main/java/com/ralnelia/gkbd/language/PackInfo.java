package com.ralnelia.gkbd.language;

/**
 * Describes one downloadable language returned by the dictionary loader, keyed by code.
 */
public class PackInfo {
  public String code;
  public String label;
  public String iconPath;
  public String description;
}
