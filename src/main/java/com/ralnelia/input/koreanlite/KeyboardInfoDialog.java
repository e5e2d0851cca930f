package com.ralnelia.input.koreanlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnelia.gkbd.DeviceInfoText;
import com.ralnelia.gkbd.Market;
import com.ralnelia.gkbd.loader.AppUpdater;

class KeyboardInfoDialog extends AlertDialog.Builder {
	private TSKeyboardSettingActivity settingsActivity;
	/**
	 * Counts taps on the info icon and goes back to zero each time the latest-version prompt
	 * fires.
	 */
	private int clickCount = 0;
	/**
	 * Set by show() and null before it, so dismissDialog does nothing until the dialog has been
	 * shown.
	 */
	private AlertDialog dialog;

	public KeyboardInfoDialog(TSKeyboardSettingActivity settings) {
		super(settings);

		settingsActivity = settings;
	}

	@Override
	public AlertDialog show() {
		this.setTitle(
			settingsActivity.getResources().getString(R.string.dlg_titleinfo)
		).setIcon(
			android.R.drawable.ic_dialog_alert
		).setView(
			this.buildContent()
		);

		this.setPositiveButton(
			android.R.string.ok, null
		);

		this.create();
		// Keep the dialog the builder returns so dismissDialog can reach it.
		dialog = super.show();

		return dialog;
	}

	public void dismissDialog() {
		try {
			// Only a dialog that is still showing is dismissed, and any exception from dismissing
			// is caught, so repeated calls have no further effect.
			if ( dialog != null && dialog.isShowing() ) {
				dialog.dismiss();
			}
		} catch ( Exception ex ) {

		}
	}

	private View buildContent() {
		Resources res = settingsActivity.getResources();

		View view = ((LayoutInflater)settingsActivity.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE
		)).inflate(
			R.layout.dlg_info, null
		);

		String version = AppUpdater.getInstance(
			settingsActivity
		).getCurrentVersionName();

		String label = res.getString(
			R.string.app_name
		) + " " + version;

		SpannableStringBuilder ss = new SpannableStringBuilder();

		String licStr = Market.getMarketName(
			settingsActivity
		)
				+ "\nCopyright 2013\nExample Corp.\nAll Rights reserved.\n" + DeviceInfoText.getText(settingsActivity);

		ss.append(label);
		ss.append("\n");
		ss.append(licStr);

		WindowManager wm = (WindowManager)settingsActivity.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();

		TextView licenceView = (TextView)view.findViewById(R.id.version_info);

		licenceView.setText(
			ss
		);

		// When the default display reports a height of exactly 480 pixels, the text gets a top
		// padding of 10 instead of 20; the bottom padding is 20 in both cases.
		if ( disp.getHeight() == 480 ) {
			licenceView.setPadding(
				0, 10, 0, 20
			);
		} else {
			licenceView.setPadding(
				0, 20, 0, 20
			);
		}
		
		// 아이콘을 10번 넘게 누르면 최신 버전 안내
		((ImageView)view.findViewById(
			R.id.info_icon
		)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				++clickCount;

				// Taps 1 to 10 only count; the 11th makes clickCount 11, which passes the check,
				// and the reset means another 11 taps are needed to trigger it again.
				if ( clickCount > 10 ) {
					settingsActivity.showLatestVersionDelayed();
					clickCount = 0;
				}
			}
		});

		return view;
	}
}
