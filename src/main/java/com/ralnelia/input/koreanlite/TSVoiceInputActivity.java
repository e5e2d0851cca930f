/*
 * Runs the platform speech recognizer in the language given to launch, then lists the recognized
 * phrases in a ListMenuDialog with retry and cancel buttons. Control moves through messages: 2020
 * starts recognition, 2021 hands the chosen phrase to TSGlobalIME as pending text and then queues
 * 2022, and 2022 finishes the activity. Results and the chosen phrase live in static fields, which
 * each new recognition clears. A cancelled recognition, or any other result, ends the activity.
 */
package com.ralnelia.input.koreanlite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.widget.LinearLayout;

import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.view.popup.ListMenuDialog;

import java.util.ArrayList;

public class TSVoiceInputActivity extends TSActivity {
	private String language;
	static ArrayList<String> results;
	static String selectedResult;
	LinearLayout rootLayout;
	ListMenuDialog listPopup;

	/**
	 * Button ids: 0 is retry and 1 is cancel; onButtonClick treats any id other than
	 * choiceIndices[0] as cancel.
	 */
	private static final int[] choiceIndices = new int[] {
		0,
		1
	};
	/**
	 * Labels in the same order as choiceIndices: retry first, then cancel.
	 */
	private String[] buttonLabels;

	public static void launch(Context context, String language) {
		Intent i = new Intent(Intent.ACTION_VIEW);

		i.setClass(context, TSVoiceInputActivity.class);
		i.setFlags(
			Intent.FLAG_ACTIVITY_NEW_TASK
		);

		i.putExtra("language", language);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.initActivity(
			savedInstanceState, false
		);

		rootLayout = new LinearLayout(
			this
		);

		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
		));

		setContentView(
			rootLayout
		);

		Intent i = getIntent();

		language = i.getStringExtra("language");

		Log.e(
			"TSVoiceInputActivity", 
				"this.mLanguage:" + language
		);

		buttonLabels = new String[2];
		buttonLabels[0] = getString(R.string.btn_retry_voice_input);
		buttonLabels[1] = getString(R.string.dlg_change_keyboard_btn_cancel);

		// Recognition is started through message 2020 instead of directly from onCreate.
		this.sendMessage(
			2020, 10
		);
	}

	@Override
	public void onMessage(int arg, Object extra) {
		switch ( arg ) {
			case 2020:
				this.startSpeechRecognition();
				break;
			case 2021:
				TSGlobalIME.getInstance().setPendingText(
					selectedResult
				);

				this.sendMessage(
					2022, 0
				);
				break;
			case 2022:
				finish();
				break;
		}
	}

	private void startSpeechRecognition() {
		// Clearing both fields means a new recognition never shows or sends phrases from the
		// previous one.
		results = null;
		selectedResult = null;
	
		Intent i = new Intent(
			RecognizerIntent.ACTION_RECOGNIZE_SPEECH
		);

		i.putExtra(
			RecognizerIntent.EXTRA_LANGUAGE_MODEL, 
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
		);

		i.putExtra(
			RecognizerIntent.EXTRA_LANGUAGE, 
				language
		);

		i.putExtra(
			RecognizerIntent.EXTRA_PROMPT, 
				getString(R.string.app_name)
		);

		// 1234 is the request code that onActivityResult checks for.
		startActivityForResult(
			i, 1234
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this request with RESULT_OK reads the phrases and opens the list; a cancel or any
		// other result queues 2022 to finish.
		if ( requestCode == 1234 && resultCode == RESULT_OK ) {
			results = data.getStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS
			);

			this.ensureContainer();

			super.onActivityResult(
				requestCode, resultCode, data
			);
		} else {
			super.onActivityResult(
				requestCode, resultCode, data
			);

			this.sendMessage(
				2022, 10
			);
		}
	}

	public void ensureContainer() {
		// A new dialog is built on rootLayout for each result, and its listener reads the static
		// results list.
		listPopup = new ListMenuDialog(
			this, "", rootLayout,
			new ListMenuDialog.Listener() {
				@Override
				public void onItemSelected(ListMenuDialog dlg, int index) {
					// The chosen phrase is stored first, because message 2021 reads selectedResult
					// when it runs.
					selectedResult = results.get(index);

					sendMessage(
						2021, 10
					);
				}

				@Override
				public void onButtonClick(ListMenuDialog dlg, int index) {
					if ( index == choiceIndices[0] ) {
						sendMessage(
							2020, 10
						);
					} else {
						sendMessage(
							2022, 10
						);
					}
				}

				@Override
				public String getItemText(ListMenuDialog dlg, int index) {
					return (String)results.get(
						index
					);
				}

				@Override
				public int getItemCount(ListMenuDialog dlg) {
					return results.size();
				}
			}
		);

		int count = choiceIndices.length;
		int i = 0;
		int index;

		// With choiceIndices equal to {0, 1}, pass 0 adds the retry label with id 0 and pass 1
		// adds the cancel label with id 1.
		while ( i < count ) {
			index = choiceIndices[i];

			listPopup.addButton(
				buttonLabels[index],
					choiceIndices[index]
			);

			++i;
		}

		listPopup.show();
	}
}
