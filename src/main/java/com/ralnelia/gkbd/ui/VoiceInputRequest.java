/*
 * Bundles the connection and editor that a voice input types into with its language settings;
 * every field is set once in the constructor and read directly within the package.
 */
package com.ralnelia.gkbd.ui;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * The editor a voice input is for and the languages to recognise.
 */
class VoiceInputRequest {
	final InputConnection inputConnection;
	final EditorInfo editorInfo;
	final String language;
	final String[] languages;

	VoiceInputRequest(InputConnection inputConnection, EditorInfo editorInfo, String language, String[] languages) {
		this.inputConnection = inputConnection;
		this.editorInfo = editorInfo;
		this.language = language;
		this.languages = languages;
	}
}
