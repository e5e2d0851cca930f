/*
 * Hidden panel offering three choices when something has expired. On its first call show() wires
 * the buttons it finds by tag, then makes the panel visible. Each button hides the panel and
 * passes 1, 2 or 3 to the callback. A button missing from the layout is simply not wired.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class TSExpiredConfirmView extends LinearLayout {
	private Context context;
	private ExpiredConfirmCallback callback;
	protected boolean initialized;

	public TSExpiredConfirmView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.initialized = false;

		setVisibility(View.GONE);
	}

	/**
	 * Runs only once; the tags must match those in the layout, and findViewWithTag searches this
	 * view and its children.
	 */
	protected void setupButtons() {
		if (this.initialized) {
			return;
		}

		Button button1 = (Button) findViewWithTag("btn_gochange_kdb");

		if (button1 != null) {
			button1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onOptionSelected(1);
				}
			});
		}

		Button button2 = (Button) findViewWithTag("btn_exit");

		if (button2 != null) {
			button2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onOptionSelected(2);
				}
			});
		}

		Button button3 = (Button) findViewWithTag("btn_go_purchase");

		if (button3 != null) {
			button3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onOptionSelected(3);
				}

			});
		}

		this.initialized = true;
	}

	public void show() {
		if (!this.initialized) {
			setupButtons();
		}

		setVisibility(View.VISIBLE);
	}

	private void hide() {
		setVisibility(View.GONE);
	}

	/**
	 * The panel is hidden before the callback runs, so a callback that calls show() leaves it
	 * visible.
	 */
	protected void onOptionSelected(int opt) {
		hide();

		if (callback != null) {
			callback.onSelected(opt);
		}
	}

	public void setCallback(ExpiredConfirmCallback callback) {
		this.callback = callback;
	}

	public static interface ExpiredConfirmCallback {
		public void onSelected(int opt);
	}
}
