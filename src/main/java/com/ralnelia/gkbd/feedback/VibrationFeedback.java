/*
 * Turns a 0–10 vibration level into a vibration length and vibrates for that long on request,
 * through one shared instance that starts at level 5, or 50 ms.
 */
package com.ralnelia.gkbd.feedback;

import android.content.Context;
import android.os.Vibrator;

public class VibrationFeedback {
	private int level;
	private long durationMs;
	private Vibrator vibrator;
	
	private static VibrationFeedback instance;
	
	public static VibrationFeedback getInstance(Context context) {
		if (instance == null) {
			instance = new VibrationFeedback(context);
		}
		return instance;
	}
	
	// use getInstance
	private VibrationFeedback(Context context) {
		vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		setLevel(5);
	}
	
	/**
	 * Clamps to 0..10; level starts at the field default 0, so setLevel(0) on a fresh object
	 * returns early and durationMs stays 0.
	 */
	public void setLevel(int level) {
		if (level < 0)
			level = 0;
		else if (level > 10)
			level = 10;
		
		if (this.level == level)
			return;
		
		this.level = level;
		// level 10 gives 100 ms
		durationMs = (int) (this.level * 100.0 / 10.0);
	}
	
	public void vibrate() {
		// Level 0 gives 0 ms, so nothing vibrates.
		if (durationMs > 0) {
			vibrator.vibrate(durationMs);
		}
	}
}
