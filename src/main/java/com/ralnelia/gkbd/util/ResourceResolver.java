/*
 * Looks up drawables, strings and colors in one package, either by resource id or by name,
 * returning a caller-supplied default when a lookup fails. getInstance caches one shared instance
 * built from the first Context it receives and ignores any later Context. Name lookups strip an
 * "@drawable/", "@string/" or "@color/" prefix and resolve the rest through getIdentifier. The
 * static helpers inflate layouts by id or by name and return null on failure.
 */
package com.ralnelia.gkbd.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class ResourceResolver {
	private static ResourceResolver instance;
	private Resources resources;
	private String packageName;
	
	public static ResourceResolver getInstance(Context context) {
		if ( instance == null ) {
			instance = new ResourceResolver(context);
		}
		return instance;
	}
	
	private ResourceResolver(Context context) {
		this.resources = context.getResources();
		this.packageName = context.getPackageName();
	}
	
	public ResourceResolver(Resources resources, String packageName) {
		this.resources = resources;
		this.packageName = packageName;
	}
	
	
	// 리소스에서 가져오기 

	public Drawable getDrawableOrDefault(int resId, Drawable defaultDrawable) {
		Drawable result;
		if ( resId == 0 ) {
			result = defaultDrawable;
		}
		else {
			try {
				result = resources.getDrawable(resId);
			}
			catch (Exception e) {
				result = defaultDrawable;
			}				
		}

		return result;

	}
	
	// "@drawable" 같은 타입 없이 영문명만 넘겨서 검색하고 싶은 경우 
	public int getResourceId(String name, String type) {
		int id = 0;
		try {
			id = resources.getIdentifier(name, type, packageName);
		}
		catch (Exception e) {
			id = 0;
		}			
		return id;
	}
	
	
	/**
	 * A null name throws inside the try block and yields null rather than defaultDrawable.
	 */
	public Drawable getDrawableByName(String name, Drawable defaultDrawable) {
		Drawable result;
		try {
			// A prefixed name has the "@drawable/" prefix stripped; the bare name is looked up.
			if ( name.startsWith("@drawable/") ) {
				name = name.substring("@drawable/".length());
			}
			
			int resId = 0;
			resId = resources.getIdentifier(name, "drawable", packageName);
			result = getDrawableOrDefault(resId, defaultDrawable);
		}
		catch (Exception e) {
			result = null;
		}

		return result;

	}
	
	
	
	public String getStringOrDefault(int resId, String defaultString) {
		String result;
		if ( resId == 0 ) {
			result = defaultString;
		}
		else {
			try {
				result = resources.getString(resId);
			}
			catch (Exception e) {
				result = defaultString;
			}				
		}

		return result;

	}
	
	public String getStringByName(String name, String defaultString) {
		String result;
		try {
			final String prefix = "@string/";
			if ( name.startsWith(prefix) ) {
				name = name.substring(prefix.length());
				int resId = resources.getIdentifier(name, "string", packageName);
				result = getStringOrDefault(resId, defaultString);
			}
			else {
				result = name;
			}

		}
		catch (Exception e) {
			result = defaultString;
		}

		return result;

	}

		
	
	public int getColorOrDefault(int resId, int defaultColor) {
		int result;
		if ( resId == 0 ) {
			result = defaultColor;
		}
		else {
			try {
				result = resources.getColor(resId);
			}
			catch (Exception e) {
				result = defaultColor;
			}				
		}

		return result;

	}
	
	public int parseColor(String colorName, int defaultColor) {
		if ( colorName == null || colorName.length() < 1 ) {
			return defaultColor;
		}
		
		int result = defaultColor;
		try {

			final String prefix = "@color/";
			if ( colorName.startsWith(prefix) ) {
				colorName = colorName.substring(prefix.length());
				int resId = resources.getIdentifier(colorName, "color", packageName);
				result = getColorOrDefault(resId, defaultColor);
			}
			else if ( colorName.startsWith("#") ) {
				colorName = colorName.substring(1);
				int len = colorName.length();
				
				if ( len > 8 ) {
					colorName = "0x" + colorName.substring(0, 8);
				}
				else if ( len == 8 ) {
					colorName = "0x" + colorName;
				}
				else if ( len == 7 ) {
					colorName = "0x0" + colorName;
				}
				else if ( len < 7 ) {
					for ( int i = len ; i < 6 ; i++ ) {
						colorName = "0" + colorName;
					}
					colorName = "0xFF" + colorName;
				}
				
				result = DimenUtils.parseIntOrHex(colorName);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * Inflates with no parent, and a failure or a root that is not a ViewGroup returns null.
	 */
	public static ViewGroup inflateLayout(Context context, int layoutResId) {
		
	    ViewGroup container = null;
	    try {
	    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	container = (ViewGroup) inflater.inflate(layoutResId, null);
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    	container = null;
	    }
	    		    
	    return container;

	}
	
	public static ViewGroup inflateLayoutByName(Context context, String layoutName) {
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		
		// An unknown name resolves to id 0, which makes inflation fail and inflateLayout return
		// null.
		int layoutResId = res.getIdentifier(layoutName, "layout", packageName);
	    return inflateLayout(context, layoutResId);
	}
}
