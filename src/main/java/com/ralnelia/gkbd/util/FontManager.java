/*
 * Lazily loads one shared Typeface from the app assets. init must run before getInstance returns
 * anything but null, and a failed load leaves the instance null so a later init retries.
 */
package com.ralnelia.gkbd.util;

import android.content.Context;
import android.graphics.Typeface;

public class FontManager {
    private static FontManager instance;
    private Typeface typeface = null;

    public static void init(Context cx){
        if(instance==null) {
            try {
                instance = new FontManager(cx);
            } catch (Exception e) {
                instance = null;
            }
        }
    }

    public static FontManager getInstance(){
        return instance;
    }

    private FontManager(Context cx){
        if(typeface==null){
            typeface = Typeface.createFromAsset(cx.getAssets(), "tskeyboardfont.ttf");
        }
    }

    public Typeface getTypeface(){
        return typeface;
    }
}
