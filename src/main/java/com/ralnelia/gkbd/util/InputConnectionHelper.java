/*
 * Wraps the current InputConnection of an InputMethodService behind a process-wide singleton, so
 * editing calls return false or null when there is no service or connection. A shared builder
 * tracks the text this class has set as composing. A ComposeState snapshot holds the surrounding
 * text; most editing calls reset it, and updateCandidates refills it from the text before the
 * cursor, the selection and the text after. Compound actions wrap several calls in beginBatchEdit
 * and endBatchEdit so the editor applies them together.
 */
package com.ralnelia.gkbd.util;

import android.graphics.Point;
import android.inputmethodservice.InputMethodService;
import android.os.SystemClock;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.ralnelia.gkbd.view.toolbar.ComposeState;

import java.lang.reflect.Method;

public class InputConnectionHelper {
	private static InputConnectionHelper instance;
	private static RecycledStringBuilder composing;
	private static RecycledStringBuilder buffers[] = new RecycledStringBuilder[2];
	/**
	 * Looked up by reflection. It is null when InputConnection lacks the method, and
	 * getSelectedText then falls back to the extracted text.
	 */
	private static Method getSelectedTextMethod;

	static {
		try {
			getSelectedTextMethod = InputConnection.class.getMethod(
					"getSelectedText", int.class);
		} catch (Exception e) {
			getSelectedTextMethod = null;
		}
	}

	static void clearBuffers() {
		int length = buffers.length;
		for (int i = 0; i < length; i++) {
			if (buffers[i] != null)
				buffers[i].recycle();
			buffers[i] = null;
		}
	}

	/**
	 * Reuses the singleton. Attaching a different service clears the composing text and the
	 * buffers; attaching the same service again changes nothing.
	 */
	public static InputConnectionHelper attach(InputMethodService service) {
		InputConnectionHelper c = getInstance();
		c.setService(service);
		return c;
	}

	public static InputConnectionHelper getInstance() {
		if (instance == null)
			instance = new InputConnectionHelper();
		return instance;
	}

	private void setService(InputMethodService service) {
		if (this.service == null || this.service != service) {
			reset();
			this.service = service;
			updateToolbar();
		}
	}

	private static final CharacterStyle highlightSpan = new BackgroundColorSpan(
			0xff3344ff);
	private static final CharacterStyle textSpan = new ForegroundColorSpan(
			0xffffffff);

	private static ComposeState toolbar;

	private ExtractedTextRequest request;

	private InputMethodService service;

	private InputConnectionHelper() {
		if (composing == null) {
			composing = RecycledStringBuilder.obtain();
		} else {
			composing.clear();
		}
		if (toolbar == null) {
			toolbar = new ComposeState();
		} else {
			toolbar.reset();
		}
		clearBuffers();

		updateToolbar();
	}

	/**
	 * Replaces the two characters before the cursor with ". " in one batch.
	 */
	public void applyDoubleSpacePeriod() {
		beginBatchEdit();
		deleteSurroundingText(2, 0);
		commitText(". ", 1);
		endBatchEdit();
	}

	public void commitSpace(CharSequence src) {
		beginBatchEdit();
		finishComposing();
		commitText(" ", 1);
		endBatchEdit();
	}

	public void composeText(CharSequence s) {
		beginBatchEdit();
		setComposingText(s, 1);
		finishComposing();
		endBatchEdit();
	}

	public void refreshToolbar(int xpos, int ypos, int start, int end, int l,
			int m) {
		toolbar.reset();
	}

	private void reset() {
		composing.clear();
		service = null;
		clearBuffers();
	}

	/**
	 * Returns 0 without reading while anything is composing. bf must be large enough for the
	 * returned text, which is up to max characters.
	 */
	public int copyTextBeforeCursor(int max, char bf[]) {
		if (composing.length() > 0) {
			return 0;
		}
		CharSequence s = getTextBeforeCursor(max);
		if (s == null || s.length() < 1) {
			return 0;
		}
		int len = s.length();
		for (int i = 0; i < len; i++) {
			bf[i] = s.charAt(i);
		}
		return len;
	}

	public RecycledStringBuilder getComposing() {
		return composing;
	}

	public void updateToolbar() {
		toolbar.reset();
	}

	public InputConnection getInputConnection() {
		return service == null ? null : service.getCurrentInputConnection();
	}

	/**
	 * The down and up events share the same downTime, so the editor sees them as one press flagged
	 * as coming from a soft keyboard.
	 */
	public void sendKeyPress(int keycode) {
		long now = SystemClock.uptimeMillis();
		KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keycode,
				0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD
						| KeyEvent.FLAG_KEEP_TOUCH_MODE);
		KeyEvent up = new KeyEvent(SystemClock.uptimeMillis(), now,
				KeyEvent.ACTION_UP, keycode, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD
						| KeyEvent.FLAG_KEEP_TOUCH_MODE);
		beginBatchEdit();
		sendKeyEvent(down);
		sendKeyEvent(up);
		endBatchEdit();
		toolbar.reset();
	}

	public void clearBeforeCursor() {
		// Deletes up to 1024 characters before the cursor.
		deleteSurroundingText(1024, 0);
		toolbar.reset();
	}

	/**
	 * A negative focus is replaced by the larger coordinate of the getScreenSize point. The
	 * character just after offset is removed by placing the cursor at offset+1 and deleting one
	 * character before it. Focus drops by one when it lies after offset, because later text shifts
	 * left. Example: offset 4 and focus 10 delete index 4, and the cursor returns to 9, clamped at
	 * 0.
	 */
	public void deleteCharBefore(int offset, int focus) {
		Point screen = getScreenSize();
		if (focus < 0) {
			focus = screen.y;
			if (focus < screen.x)
				focus = screen.x;
		}

		if (offset < focus)
			focus--;

		InputConnection ic = getInputConnection();
		if (ic != null) {
			offset += 1;
			ic.setSelection(offset, offset);
			ic.deleteSurroundingText(1, 0);
			if (focus < 0)
				focus = 0;
			ic.setSelection(focus, focus);
		}
		toolbar.reset();
	}

	public CharSequence getTextBeforeCursor(int len) {
		InputConnection ic = getInputConnection();
		return ic == null ? null : ic.getTextBeforeCursor(len, 0);
	}

	private CharSequence getTextAfterCursor(int len) {
		InputConnection ic = getInputConnection();
		return ic == null ? null : ic.getTextAfterCursor(len, 0);
	}

	/**
	 * Rebuilds the snapshot only when its mode differs from max; otherwise the cached ComposeState
	 * is returned as it is. Selected text is appended to the before part.
	 */
	public ComposeState updateCandidates(int max) {
		if (toolbar.mode != max) {
			toolbar.reset();
			CharSequence before = getTextBeforeCursor(max);
			if (before != null && before.length() > 0)
				toolbar.appendBefore(before);
			CharSequence selection = getSelectedText();
			if (selection != null && selection.length() > 0) {
				toolbar.appendBefore(selection);
			}
			CharSequence after = getTextAfterCursor(max);
			if (after != null && after.length() > 0) {
				toolbar.appendAfter(after);
			}
			Point cp = SelectionState.getInstance().newSelection;
			toolbar.cursor.set(cp.x, cp.y);
			toolbar.setMode(max);
		}
		return toolbar;
	}

	public Point getScreenSize() {
		return SelectionState.getInstance().newSelection;
	}

	/**
	 * Returns null unless SelectionState reports a range. The reflective call's result is returned
	 * directly, even when it is null; only an exception falls back to extracted text.
	 */
	public CharSequence getSelectedText() {
		if (!SelectionState.getInstance().hasRange()) {
			return null;
		}
		InputConnection ic = getInputConnection();
		if (ic == null)
			return null;
		CharSequence selectedText = null;
		try {
			if (getSelectedTextMethod != null) {
				selectedText = (CharSequence) getSelectedTextMethod.invoke(
						ic, 0);
				return selectedText;
			}
		} catch (Exception e) {
			// fall back to the extracted text below
		}
		ExtractedText et = getExtractedText();
		if (et != null && et.text != null) {
			if (et.selectionStart != et.selectionEnd) {
				int s, e;
				// Orders the endpoints, because the selection start may lie after its end.
				if (et.selectionStart > et.selectionEnd) {
					s = et.selectionEnd;
					e = et.selectionStart;
				} else {
					s = et.selectionStart;
					e = et.selectionEnd;
				}
				selectedText = et.text.subSequence(s, e);
			}
		}
		return selectedText;
	}

	public ExtractedText getExtractedText() {
		InputConnection ic = getInputConnection();
		if (ic == null)
			return null;
		// One request object is reused for every extraction.
		if (request == null)
			request = new ExtractedTextRequest();
		return ic.getExtractedText(request, 0);
	}

	public boolean beginBatchEdit() {
		InputConnection ic = getInputConnection();
		return ic == null ? false : ic.beginBatchEdit();
	}

	public boolean endBatchEdit() {
		InputConnection ic = getInputConnection();
		return ic == null ? false : ic.endBatchEdit();
	}

	/**
	 * Also clears the tracked composing text and the snapshot, so the next composition starts
	 * empty.
	 */
	public boolean commitText(CharSequence text, int newCursorPosition) {
		toolbar.reset();
		composing.clear();
		InputConnection ic = getInputConnection();
		if (ic == null) {
			return false;
		}
		if (text != null && text.length() >= 1) {
			return ic.commitText(text, newCursorPosition);
		} else {
			return ic.commitText("", 1); // release composing range
		}
	}

	public boolean deleteSurroundingText(int before, int after) {
		toolbar.reset();
		InputConnection ic = getInputConnection();
		return ic == null ? false : ic.deleteSurroundingText(before, after);
	}

	/**
	 * The editor is asked to finish only when this class has tracked composing text; otherwise the
	 * result is true with no call.
	 */
	public boolean finishComposing() {
		toolbar.reset();

		InputConnection ic = getInputConnection();
		if (ic == null) {
			return false;
		}
		if (composing.length() > 0) {
			composing.clear();
			return ic.finishComposingText();
		} else {
			return true;
		}
	}

	public boolean performContextMenuAction(int menuId) {
		InputConnection ic = getInputConnection();
		return ic == null ? false : ic.performContextMenuAction(menuId);
	}

	public boolean sendKeyEvent(KeyEvent event) {
		toolbar.reset();
		InputConnection ic = getInputConnection();
		return ic == null ? false : ic.sendKeyEvent(event);
	}

	/**
	 * A partial below 1 composes the whole text. A partial at or past the length finishes the
	 * current composing region. Otherwise the first partial characters are committed and the rest
	 * stays composing; for example, "hello" with 2 commits "he" and composes "llo". The result is
	 * always false.
	 */
	public boolean commitPartial(CharSequence text, int partial) {
		int len = text.length();
		if (partial < 1) {
			setComposingText(text, 1);
		} else if (partial >= len) {
			finishComposing();
		} else {
			beginBatchEdit();
			commitText(text.subSequence(0, partial), 1);
			setComposingText(text.subSequence(partial, len), 1);
			endBatchEdit();
		}
		return false;
	}

	/**
	 * Replaces the tracked composing text. Null or empty text commits "" when something was
	 * composing, which drops the composing region; otherwise it returns true.
	 */
	public boolean setComposingText(CharSequence text, int newCursorPosition) {
		toolbar.reset();
		InputConnection ic = getInputConnection();
		if (ic == null)
			return false;
		int len = composing.length();
		composing.clear();

		if (text == null || text.length() <= 0) {
			if (len > 0) {
				return commitText("", 1);
			} else {
				return true;
			}
		}
		composing.append(text);
		return ic.setComposingText(text, newCursorPosition);

	}

	/**
	 * Looks back up to 50 characters for the last character with code 32 or lower, skipping the
	 * final character, and selects from just after it up to screen.x. Example: with "ab cd" before
	 * and screen.x 20, i is 2, the start is 20-3+1 = 18, and 18 to 20 is selected. If none is
	 * found, the selection starts at 0.
	 */
	public void selectLastWord() {
		Point screen = getScreenSize();
		CharSequence before = getTextBeforeCursor(50);
		boolean found = false;
		if (before != null && before.length() > 0) {
			int len = before.length();
			for (int i = len - 1; i >= 0; i--) {
				if (before.charAt(i) <= 32 && (i < len - 1)) {
					found = true;
					int actualPos = screen.x - (len - i) + 1;
					setSelection(actualPos, screen.x);
					break;
				}
			}
		}

		if (!found)
			setSelection(0, screen.x);
	}

	public boolean setSelection(int start, int end) {
		toolbar.reset();
		InputConnection ic = getInputConnection();
		return ic == null ? false : ic.setSelection(start, end);
	}

}
