package com.ralnelia.gkbd.automata;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.key.KeyLayout;
import com.ralnelia.gkbd.skin.LabelKeyStyle;
import com.ralnelia.gkbd.view.keyboard.KeyLabelDrawable;

import java.net.URLDecoder;
import java.util.Hashtable;

public abstract class TSAutomata {
	// create automata instance by class name
	public static TSAutomata create2(Context ctx, String className,
			KeyLayout kbd, View keyboardView) {
		TSAutomata automata = null;
		try {
			if (className.indexOf(".") < 0) {
				className = "com.ralnelia.gkbd.automata." + className;
			}
			// Context, keyboard and view are set before setActive(true), since subclasses such as
			// the emoticon automata use them while being set up.
			automata = (TSAutomata) Class.forName(className).newInstance();
			automata.setContext(ctx);
			automata.setKeyboard(kbd);
			automata.setView2(keyboardView);
			automata.setActive(true);
		} catch (ClassNotFoundException e) {
			Log.e("AUTOMATA", "Class Not Found :" + className);
		}

		catch (InstantiationException e) {
			Log.e("AUTOMATA", "Create Object Error:" + className + ": EXCEPT:"
					+ e);
		}

		catch (IllegalAccessException e) {
			Log.e("AUTOMATA", "Create Object Param Error:" + className
					+ ": EXCEPT:" + e);
		}

		return automata;
	}

	protected Hashtable<String, String> params;

	/**
	 * Parses "k1=v1&k2=v2" with UTF-8 URL decoding, replacing any earlier parameters. An item
	 * without "=" or with an empty key or value is skipped; with null or empty input, params stays
	 * null.
	 */
	public void parseParams(String val) {
		params = null;

		if (val != null && val.length() > 0) {
			String[] items = val.split("&");
			for (String item : items) {
				try {
					String[] kv = item.split("=");
					putParam(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The try also covers params being null before any parse, which returns defVal.
	 */
	protected String getParam(String k, String defVal) {
		try {
			if (params.containsKey(k)) {
				return params.get(k);
			}
		} catch (Exception e) {
		}

		return defVal;
	}

	/**
	 * The table is created even when the pair is rejected, so one parse attempt with any item
	 * makes params non-null.
	 */
	protected void putParam(String k, String v) {
		if (params == null) {
			params = new Hashtable<String, String>();
		}

		if (k == null || k.length() < 1 || v == null || v.length() < 1)
			return;

		params.put(k, v);
	}

	protected Context context;
	protected View view;
	protected KeyLayout keyboard;
	/**
	 * One InputState is reused for every key, so a returned result is valid only until the next
	 * call.
	 */
	protected InputState result = new InputState();

	protected void setContext(Context context) {
		this.context = context;
	}

	public void setView2(View view) {
		this.view = view;
	}

	public void setKeyboard(KeyLayout keybd) {
		this.keyboard = keybd;
	}

	public abstract void setActive(boolean act); // activate this automata

	public void reset() {
	}; // reset this automata

	public InputState onKeyEvent(int keyCode, KeyEvent event) {
		return null;
	}

	public InputState onCharEvent(int unicode, CharSequence chars,
			boolean isMultiple) {
		return null;
	}

	/**
	 * Get keyboard label for given key.
	 * 
	 * @param key
	 *            the key to label
	 * @param showShiftLabel
	 *            whether the shift label is requested
	 * @return the label, or null for the default one
	 */
	public CharSequence getKeyLabel(KeyDefinition key, boolean showShiftLabel) {
		return null;
	}

	/**
	 * Tell if a key will be consumed by this automata.
	 * 
	 * @param keyCode
	 *            the key code to check
	 */
	public boolean acceptsKey(int keyCode) {
		return false;
	}

	/**
	 * Called when a gesture is made.
	 * 
	 * @return true to indicate that this gesture is consumed
	 */
	public boolean onGesture(int srcX, int srcY, int x, int y, int speedX,
			int speedY) {
		return false;
	}

	public boolean onTouchDown(KeyDefinition key, float x, float y) {
		return false;
	}

	public InputState onTouchMove(KeyDefinition key, float x, float y) {
		return null;
	}

	public InputState onTouchUp(KeyDefinition key, float x, float y) {
		return null;
	}

	/**
	 * Called to test whether this key will be accepted.
	 * 
	 * @param key
	 *            the pressed key
	 * @param isLongKeyPress
	 *            whether the key was long pressed
	 */
	public abstract boolean onKeyPress(KeyDefinition key, boolean isLongKeyPress);

	/**
	 * Check whether a key will be consumed by this automata.
	 * 
	 * @param key
	 *            the key to check
	 */
	public boolean isKeyConsumed(KeyDefinition key) {
		return false;
	}

	public abstract InputState handleKey(KeyDefinition key,
			boolean isLongKeyPress); // called to handle key pressing

	public void draw(Canvas canvas, Paint paint, KeyDefinition key,
			LabelKeyStyle style, boolean pressed, int backColor) {
	}

	// get custom popup menu for IME popup panel
	// return null or non-null array
	public KeyLabelDrawable[] getPopupItems(KeyDefinition key) {
		return null;
	}

	public String getName() {
		return null;
	}
}
