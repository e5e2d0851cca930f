/*
 * Builds one shared table of preference definitions from the "pref_define" JSON, which is read
 * once through getInstance and then queried by index or by key. Each entry of the "pref" array
 * becomes a PrefItem with an optional option list. When the device language is Japanese, Korean or
 * Chinese, use_autocomplete is forced to "false".
 */
package com.ralnelia.gkbd.pref;

import android.content.Context;

import com.ralnelia.gkbd.util.JsonLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

public class PrefTable
{
	
	
	/* 싱글톤 패턴 */
	protected static PrefTable instance = null;
	
	/**
	 * If construction throws, the error is printed and null is returned; instance stays null, so
	 * the next call tries again.
	 */
	public static PrefTable getInstance(Context ctx) 
	{
		// 이미 객체가 생성되어 있을 수도 있으니 체크
		if (instance == null) 
		{
			try
			{
				instance = new PrefTable(ctx);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				instance = null;
			}			
		}
    
		return instance;
	}
	
	protected PrefItem[] items;
	protected PrefTable(Context ctx) throws Exception
	{
		Locale locale = ctx.getResources().getConfiguration().locale;
		// Takes the first two characters of the locale string, so "ko_KR" gives "ko"; a string
		// shorter than two characters throws, and getInstance then returns null.
		String lang = locale.toString().substring(0,2);		
		boolean kor = false;
		if(lang.compareTo("ja") == 0 || lang.compareTo("ko") == 0 || lang.compareTo("zh") == 0){
			kor = true;				
		}
		
		JSONObject json = JsonLoader.loadJsonFromContext(ctx, "pref_define");
		JSONArray array = json.getJSONArray("pref");

		int count = array.length();
		items = new PrefItem[count];

		for (int i = 0; i < count; ++i)
		{
			JSONObject defObj = array.getJSONObject(i);

			items[i] = new PrefItem();
			items[i].key = defObj.getString("key");
			items[i].type = defObj.getString("type");
			items[i].value = defObj.getString("value");

			// A missing or malformed "option" array is skipped, and options added before a bad
			// entry are kept.
			try
			{
				JSONArray optionArray = defObj.getJSONArray("option");
				int optCount = optionArray.length();
				for (int j = 0; j < optCount; ++j)
				{
					JSONObject option = optionArray.getJSONObject(j);

					String label = option.getString("label");
					String value = option.getString("value");

					items[i].addOption(value, label);
				}
			}
			catch (Exception e)
			{
				// optional
			}
			
			//한중일 설정시 use_autocomplete 기본값을 false로 바꿈
			if (kor && items[i].key != null && items[i].key.equals("use_autocomplete"))
				{
				items[i].value = "false";
				}

		}
	}

    public PrefItem getItem(int index)
    {
        try
        {
            return items[index];
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
	public PrefItem findItem(CharSequence key)
	{
		try
		{
			int i = 0;
			// Scans from the start until a key matches; running past the end or reaching a null
			// key throws and yields null. String.equals matches only when key is a String with the
			// same characters.
			while (!items[i].key.equals(key))
			{
				++i;
			}

			return items[i];
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
