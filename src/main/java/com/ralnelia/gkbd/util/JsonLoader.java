/*
 * Loads JSON objects by resource name, trying res/raw first and falling back to
 * assets/json/<name>.json, and decodes the bytes as UTF-8. loadJsonWithIncludes splices `#include
 * "name"` directives into the text before parsing. The getter helpers return a default value or
 * null instead of throwing when a key is missing or has the wrong type.
 */
package com.ralnelia.gkbd.util;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonLoader {

	/**
	 * Returns null when both the raw resource and the asset fail to open, and callers turn that
	 * null into their not-found exception.
	 */
	private static InputStream openResourceStream(Resources res, String packageName, String name) {
		int resId = res.getIdentifier(name, "raw", packageName);
		InputStream is = null;
		try {			
			// No raw resource: fall back to assets
			if ( resId == 0 ) {
				is = res.getAssets().open("json/" + name + ".json");
			}
			// res/raw 
			else {
				is = res.openRawResource(resId);
			}
		}
		catch (Exception e) {

		}
		return is;
	}

	/**
	 * Any failure, including malformed JSON, leaves json null and is reported as the same
	 * not-found exception.
	 */
	public static JSONObject loadJson(Resources res, String packageName, String name) throws Exception {
		InputStream is = null;
		JSONObject json = null;
		try {
			is = openResourceStream(res, packageName, name);
			json = parseJsonStream(is);
		}
		catch (Exception e) {

		}
		finally {
			if ( is != null ) {
				try { is.close(); } catch (Exception e) {}
			}
		}

		if ( json == null ) {
			throw new Exception("JSON File not found:" + name);
		}

		return json;
	}

	public static JSONObject loadJsonWithIncludes(Context context, String name) throws Exception {
		String text = readResourceText(context, name);

		final String CMD_INCLUDE = "#include";
		int pos = 0;
		StringBuilder sb = new StringBuilder();
		// Each pass replaces the first directive and searches again from the start of the spliced
		// text, so included files may contain directives of their own. Example: `{"a":1, #include
		// "common" }` becomes `{"a":1, ` + text of common + ` }`.
		while ( (pos = text.indexOf(CMD_INCLUDE)) >= 0 ) {
			String before = text.substring(0, pos);
			pos += CMD_INCLUDE.length();

			int pos1 = text.indexOf('"', pos);
			// The closing quote is searched from pos1 + 2, so the file name always has at least
			// one character.
			int pos2 = text.indexOf('"', pos1 + 2);
			String after = text.substring(pos2 + 1);
			String fileName = text.substring(pos1 + 1, pos2);

			sb.setLength(0);
			sb.append(before);
			sb.append(readResourceText(context, fileName));
			sb.append(after);
			text = sb.toString();

		}

		return new JSONObject(text);
	}

	/**
	 * A missing resource ends up in the catch block and then in the not-found exception, rather
	 * than escaping as a stream error.
	 */
	private static String readResourceText(Context context, String name) throws Exception {
		byte[] bytes = null;
		String text = null;
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		try {
			InputStream is = openResourceStream(res, packageName, name);
			bytes = readAllBytes(is);

			if ( bytes != null ) {
				text = new String(bytes, 0, bytes.length, "UTF-8");
			}
		}
		catch (Exception e) {
		}
		
		if ( text == null ) {
			throw new Exception("JSON File not found:" + name);
		}
		
		return text;
	}


	public static JSONObject loadJsonFromContext(Context context, String name) throws Exception {
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		return loadJson(res, packageName, name);
	}

	public static JSONObject parseJson(byte[] bytes) throws UnsupportedEncodingException, JSONException {
		String jsonStr = new String(bytes, 0, bytes.length, "UTF-8");
		return new JSONObject(jsonStr);

	}

	public static JSONObject parseJsonStream(InputStream is) throws UnsupportedEncodingException, JSONException {
		byte[] bytes = readAllBytes(is);
		return parseJson(bytes);
	}

	/**
	 * Reads in 20 KB chunks until read returns 0 or less. A read error keeps the bytes gathered so
	 * far, and the stream is always closed. Being static synchronized, concurrent calls run one at
	 * a time.
	 */
	synchronized private static byte[] readAllBytes(InputStream is) {
		byte[] buffer = new byte[20 * 1024]; // 20KB
		ByteArrayOutputStream baos = new ByteArrayOutputStream(buffer.length);
		try {
			int len;
			while ( (len = is.read(buffer)) > 0 ) {
				baos.write(buffer, 0, len);
			}

		}
		catch (Exception e) {

		}
		finally {
			try { is.close(); } catch (Exception e) {}
		}
		return baos.toByteArray();
	}


	/**
	 * A JSON array yields each element as a string, with "" for elements that cannot be read. A
	 * plain string is split into one-char strings, so "abc" gives ["a","b","c"]. When the key is
	 * neither, the result is null.
	 */
	public static String[] getStringArray(JSONObject json, String name) {
		JSONArray jsonArray = getJsonArray(json, name);
		
		if ( jsonArray != null ) {
			int len = jsonArray.length();
			String values[] = new String[len];
			for ( int i = 0; i < len; i++ ) {
				String s;
				try {
					s = jsonArray.getString(i);
				}
				catch (Exception e) {
					s = "";
				}
				values[i] = s;
			}
			return values;
		}
		
		String text = getString(json, name, null);
		if ( text != null ) {
			int len = text.length();
			String values[] = new String[len];
			for ( int i = 0; i < len; i++ ) {
				String s;
				try {
					s = text.substring(i, i + 1);
				}
				catch (Exception e) {
					s = "";
				}
				values[i] = s;
			}
			return values;
		}
		
		
		return null;
	}

	public static JSONArray getJsonArray(JSONObject json, String name) {
		JSONArray array = null;
		try {
			array = json.getJSONArray(name);
		}
		catch (Exception e) {
			array = null;
		}
		return array;
	}
	
	/**
	 * Only a value whose string form equals "true" ignoring case is true, and any other present
	 * value is false.
	 */
	public static boolean getBoolean(JSONObject json, String name, boolean defaultBoolean) {
		boolean value;
		try {
			String tmp = json.getString(name);
			value = tmp.equalsIgnoreCase("true");
		}
		catch (Exception e) {
			value = defaultBoolean;
		}
		return value;
	}

	public static String getString(JSONObject json, String name, String defaultString) {
		String value;
		try {
			value = json.getString(name);
		}
		catch (Exception e) {
			value = defaultString;
		}
		return value;
	}

	/**
	 * Missing, empty or unparsable values all fall back to defaultInt.
	 */
	public static int getInt(JSONObject json, String name, int defaultInt) {
		String tmp = getString(json, name, null);
		if ( tmp == null || tmp.length() <= 0 ) {
			return defaultInt;
		}
		int value;
		try {
			value = DimenUtils.parseIntOrHex(tmp);
		}
		catch (Exception e) {
			value = defaultInt;
		}
		return value;
	}

	public static JSONObject getJsonObject(JSONObject json, String name) {
		JSONObject value = null;
		try {
			value = json.getJSONObject(name);
		}
		catch (Exception e) {
			value = null;
		}
		return value;
	}

}
