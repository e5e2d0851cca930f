/*
 * A screen whose main view closes the activity when tapped, and which shows a loading popup when
 * message 0 arrives. Activity results go first to resultHandler and fall back to the default
 * handling when there is no handler or it does not take the result. The back key and onDestroy
 * both remove the popup.
 */
package com.ralnelia.input.koreanlite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralnelia.gkbd.billing.ActivityResultHandler;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.view.popup.LoadingDialog;

public class TSTransActivity extends TSActivity {
	TSTransActivity currentInstance;
	public static String pendingMessage;
	private Context activityContext;
	private ViewGroup mainView;
	private ActivityResultHandler resultHandler;
	LoadingDialog progressPopup;

	public static void launch(Context context) {
		Intent i = new Intent(
			Intent.ACTION_VIEW
		);

		i.setClass(context, TSTransActivity.class);
		i.setFlags(
			Intent.FLAG_ACTIVITY_NEW_TASK
		);

		context.startActivity(i);
	}

	protected void onPause() {	
		super.onPause();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if ( currentInstance != null ) {
			currentInstance.finish();
			currentInstance = null;
		}

		this.activityContext = this;
		currentInstance = this;
		
		super.initActivity(savedInstanceState, false);

		setContentView(
			R.layout.trans_activity
		);
	
		mainView = (ViewGroup)findViewById(
			R.id.purchase_main_view
		);

		// A tap queues message 1, which onMessage turns into finish().
		mainView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage(
					1,
					500
				);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A true result from the handler means it took the result; otherwise the default handling
		// runs.
		if ( resultHandler == null || resultHandler.handleResult(
			requestCode, resultCode, data 
		) == false ) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * The finally block clears the reference even when dismissing throws, so the old popup is
	 * never kept; only after that is a new one created when show is true.
	 */
	private void showProgress(boolean show) {
		try {
			if ( progressPopup != null ) {
				if ( progressPopup.isShowing() ) {
					progressPopup.dismiss();
				}

				progressPopup = null;
			}
		} catch ( Exception ex ) {
		} finally {
			progressPopup = null;
		}

		if ( show ) {
			progressPopup = LoadingDialog.create( this );
		}
	}

	@Override
	protected void onDestroy() {
		this.showProgress(
			false
		);

		super.onDestroy();
	}

	@Override
	public void onMessage(int msgId, Object extra) {
		// Message 0 shows the loading popup and message 1 closes the activity; other ids are
		// ignored.
		switch ( msgId ) {
			case 0:
				this.showProgress(
					true
				);
				break;
			case 1:
				finish();
				break;
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			// The popup is removed before the default back-key handling runs.
			this.showProgress(
				false
			);
		}

		return super.onKeyDown(keyCode, event);
	}
}
