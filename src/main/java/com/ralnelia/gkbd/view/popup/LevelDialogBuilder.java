/*
 * Builds an AlertDialog with a seek bar and a value label, inflated from a named layout, for
 * picking an integer level from minLevel to maxLevel. show() builds the content view anew each
 * time, attaches the seek listener and returns the shown dialog. The optional LevelCallback
 * formats the label text and receives each level change, and also the current level when a drag
 * starts.
 */
package com.ralnelia.gkbd.view.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralnelia.gkbd.util.ResourceResolver;

public class LevelDialogBuilder extends AlertDialog.Builder {
	private Context context;
	private SeekBar levelBar;
	private TextView levelLabel;

	public interface LevelCallback {
		void onLevelChanged(LevelDialogBuilder dialog, int value);
		String formatValue(int value);
	}

	private LevelCallback callback;

	private int minLevel;
	private int level;
	private int maxLevel;


	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// A value below minLevel is pushed back to minLevel. That setProgress fires this
			// method again, which then updates the label and callback, so the low value is never
			// reported.
			if (progress < minLevel) {
				seekBar.setProgress(minLevel);
				return;
			}
			levelLabel.setText(formatLevel(progress));
			if (callback != null) {
				callback.onLevelChanged(LevelDialogBuilder.this, progress);
			}
		}

		// Reports the current level when a drag starts, even if it does not change.
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (callback != null) {
				callback.onLevelChanged(LevelDialogBuilder.this,
						seekBar.getProgress());
			}
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	public LevelDialogBuilder(Context context, int minLevel, int level, int maxLevel) {
		super(context);

		this.context = context;

		this.minLevel = minLevel;
		this.level = level;
		this.maxLevel = maxLevel;

		this.callback = null;
	}

	public void setCallback(LevelCallback callback) {
		this.callback = callback;
	}

	public AlertDialog show() {
		this.setView(createContentView(this.context));
		// OK with a null listener only closes the dialog; values have already gone to the callback
		// as they changed.
		this.setPositiveButton(android.R.string.ok, null);

		create();

		return super.show();
	}

	private View createContentView(Context context) {
		Display disp = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		ViewGroup root = ResourceResolver.inflateLayoutByName(context, "dlg_setting_int_level");
		// Scans direct children only and keeps the last SeekBar and TextView found. The layout
		// must contain one of each at that level.
		int size=root.getChildCount();
		for (int index = 0; index < size; index++) {
			View v=root.getChildAt(index);
			if(v instanceof SeekBar)
				levelBar=(SeekBar)v;
			else if(v instanceof TextView)
				levelLabel=(TextView)v;
		}

		// Only the maximum is set; the change listener holds the bar at or above minLevel.
		levelBar.setMax(maxLevel);
		// Set before the listener is attached, so the initial level is neither clamped nor
		// reported.
		levelBar.setProgress(level);
		levelBar.setOnSeekBarChangeListener(seekListener);

		levelLabel.setTextSize(40);

		levelLabel.setText(formatLevel(levelBar.getProgress()));
		// Extra bottom padding only when the display height is exactly 480 px.
		if(disp.getHeight()==480)
			levelLabel.setPadding(0, 10, 0, 20);
		else
			levelLabel.setPadding(0, 10, 0, 5);

		return root;
	}

	/**
	 * Falls back to the decimal value when there is no callback or when formatting throws.
	 */
	public String formatLevel(int progress) {
		try {
			return callback.formatValue(progress);
		} catch (Exception e) {
			return String.valueOf(progress);
		}
	}
}
