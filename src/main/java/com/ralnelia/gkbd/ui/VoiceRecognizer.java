/*
 * Wraps one system SpeechRecognizer, created at construction, and passes its callbacks on to the
 * Listener as simpler events. startListening builds a free-form recognition intent and reports
 * state 0 at once. The recognizer's own callbacks then move the state to 1 and 2, deliver results,
 * levels and audio, and turn every error into onIdle. destroy releases the recognizer.
 */
package com.ralnelia.gkbd.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.List;

/**
 * Runs the system speech recognizer and reports its progress to a listener.
 * States: 0 starting, 1 ready for speech, 2 end of speech.
 */
class VoiceRecognizer implements RecognitionListener {
	interface Listener {
		void onStateChanged(int state);

		void onAudioBuffer(byte[] buf, int offset, int len);

		void onResults(List<String> r);

		void onIdle();

		void onLevelChanged(float minDb, float maxDb, float db);
	}

	private SpeechRecognizer recognizer;
	private Listener listener;

	VoiceRecognizer(Context ctx, Listener l) {
		listener = l;
		recognizer = SpeechRecognizer.createSpeechRecognizer(ctx);
		recognizer.setRecognitionListener(this);
	}

	/**
	 * language fills both the language and the preference extras; req supplies only the calling
	 * package, which is added when the editor names one.
	 */
	void startListening(VoiceInputRequest req, String language, int maxResults) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults);
		if (req.editorInfo != null && req.editorInfo.packageName != null)
			intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, req.editorInfo.packageName);
		recognizer.startListening(intent);
		// Sent right after the request, before the recognizer reports that it is ready.
		listener.onStateChanged(0);
	}

	void stopListening() {
		recognizer.stopListening();
	}

	void destroy() {
		recognizer.destroy();
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		listener.onStateChanged(1);
	}

	@Override
	public void onBeginningOfSpeech() {
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		// Every level arrives with the fixed range -2 to 10 dB, which the listener can scale
		// against.
		listener.onLevelChanged(-2f, 10f, rmsdB);
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
		listener.onAudioBuffer(buffer, 0, buffer.length);
	}

	@Override
	public void onEndOfSpeech() {
		listener.onStateChanged(2);
	}

	@Override
	public void onError(int error) {
		// The error code is not passed on; every error ends the same way.
		listener.onIdle();
	}

	@Override
	public void onResults(Bundle results) {
		// Passes the list the bundle holds under RESULTS_RECOGNITION, or null if it holds none.
		listener.onResults(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}
}
