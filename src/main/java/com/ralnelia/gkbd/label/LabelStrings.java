/*
 * Supplies localized label and value strings for a fixed list of quick-text items, looked up by
 * resource name through ResourceResolver. getInstance keeps one shared object and replaces it
 * whenever the system language differs from the one it was built for. The new object's arrays
 * start empty, so the strings are read again in the current locale. Callers turn an option index
 * into a 1-based item index with toIndex, then pass that to getLabel or getValue.
 */
package com.ralnelia.gkbd.label;

import android.content.Context;

import com.ralnelia.gkbd.language.LanguageList;
import com.ralnelia.gkbd.util.ResourceResolver;

public class LabelStrings
{
  protected Context context;
  protected static LabelStrings instance = null;
  
  // first item of option index 
  public static final int OP_TOP = 29;
  
  /**
   * The array order sets the 1-based item index. valueKeys holds only the first ten entries, so
   * getValue for items 11 to 15 returns null through the caught index error.
   */
  protected static String[] labelKeys = {
      "fqus_label_hello",
      "fqus_label_drive",
      "fqus_label_contact",
      "fqus_label_call",
      "fqus_label_thanks",
      "fqus_label_conference",
      "fqus_label_welldone",
      "fqus_label_email",
      "fqus_label_appoint",
      "fqus_label_meetting",
      "fqus_label_email_addr",
      "fqus_label_user_id",
      "fqus_label_address",
      "fqus_label_bank_account",
      "fqus_label_web_url",
  };
  
  protected static String[] valueKeys = {
    "fqus_value_hello",
    "fqus_value_drive",
    "fqus_value_contact",
    "fqus_value_call",
    "fqus_value_thanks",
    "fqus_value_conference",
    "fqus_value_welldone",
    "fqus_value_email",
    "fqus_value_appoint",
    "fqus_value_meetting",
  };
  private String[] labels;
  private String[] values;
  
  /**
   * Language code the current instance was built for; it stays empty until the first getInstance
   * call.
   */
  protected static String lastLocale = "";
  
  protected LabelStrings(Context ctx)
  {
    context = ctx;
  }
  

  public String getValue(int index)
  {
    try {
      loadValues();
      // The index is 1-based; 0, or anything past the array, throws and is caught, giving null.
      return values[index - 1];
    }
    catch (Exception e) {
      return null;
    }
  }
  
  public String getLabel(int index)
  {
    try {
      loadLabels();
      return labels[index - 1];
    }
    catch (Exception e) {
      return null;
    }
  }
  
  public static int toIndex(int  opIndex)
  {
    // With OP_TOP 29 and 15 labels, end is 44: option 29 maps to 1, 43 maps to 15, and 28 or 44
    // give 0.
    int end = OP_TOP + labelKeys.length;
    if (opIndex >= OP_TOP && opIndex < end) {
      return opIndex - OP_TOP + 1;
    }
    return 0;
  }
  
  protected void loadLabels()
  {
    // Filled once per instance; a locale change creates a new instance instead of reloading here.
    if (labels != null) return;
    labels = new String[labelKeys.length];
    ResourceResolver resolver = ResourceResolver.getInstance(context);
    int size = labelKeys.length;
    for (int i = 0; i < size; ++i) {
       labels[i] = resolver.getStringByName("@string/" + labelKeys[i], null);
    }
    
  }

  protected void loadValues()
  {
    if (values != null) return;
    values = new String[valueKeys.length];
    ResourceResolver resolver = ResourceResolver.getInstance(context);
    int size = valueKeys.length;
    for (int i = 0; i < size; ++i) {
      values[i] = resolver.getStringByName("@string/" + valueKeys[i], null);
    }
    
  }

  
  static public LabelStrings getInstance(Context context)
  {
    String language = LanguageList.getSystemLanguage();
    if (instance == null || !(language.equals(lastLocale)) ) {
      instance = new LabelStrings(context);
      lastLocale = language;
    }
    return instance;
  }
  
}
