/*
 * Maps hardware key codes to text through KeyMap.keyToText, reusing the inherited result object;
 * soft keys are neither accepted nor handled here, so only onKeyEvent produces output.
 */
package com.ralnelia.gkbd.automata;

import android.view.KeyEvent;

import com.ralnelia.gkbd.key.KeyDefinition;

/**
 * Simple Key Permutation to English/digit/special characters
 * 
 */
public class TSDefaultEngAutomata extends TSAutomata {
	private static TSDefaultEngAutomata instance;

	public static TSDefaultEngAutomata getInstance() {
		if (instance == null) {
			instance = new TSDefaultEngAutomata();
		}

		return instance;
	}

	@Override
	public InputState onKeyEvent(int keyCode, KeyEvent event) {
		result.reset();
		result.setText(KeyMap.keyToText(keyCode));
		// An unmapped key returns null rather than an empty state, so callers can tell nothing was
		// translated.
		if (result.getLength() > 0) {
			return result;
		}

		return null;
	}

	@Override
	public boolean onKeyPress(KeyDefinition key, boolean isLongKeyPress) {
		return false;
	}

	@Override
	public InputState handleKey(KeyDefinition key, boolean isLongKeyPress) {
		return null;
	}

	/**
	 * Called when this automata is activated.
	 */
	@Override
	public void setActive(boolean act) {
	}

}
