package com.ralnelia.gkbd.automata;

import android.app.AlertDialog;
import android.view.KeyEvent;

import com.ralnelia.gkbd.database.FqusDatabase;
import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.key.KeyLayout;
import com.ralnelia.gkbd.util.RecycledStringBuilder;
import com.ralnelia.gkbd.view.popup.SelectOneDialog;
import com.ralnelia.input.koreanlite.TSGlobalIME;

import java.util.ArrayList;

/**
 * This automata implements an emoticon(self-made) viewer.
 */
public class TSEmoticonAutomata extends TSAutomata {
	/**
	 * The cursor row of emoticon entries.
	 */
	private static ArrayList<CursorRow> entries;

	/**
	 * The cursor row of emoticon entries of current page.
	 */
	private static ArrayList<CursorRow> filteredEntries;

	/**
	 * Pre-defined emoticons.
	 */
	public static String[][] EMOTICONS = {
			{ "(^_^)", "ㅠ.ㅠ", "*^^*", "_(≥▽≤)/", "(@_@)", "(-_-)", "", "(O_O)",
					"(T^T)", "(━▽━)/", "", "♡.♡", "#.#", "(━_┳)" },
			{ "(-_-)a", "^^;", "=.=", "(O_o)", "(*_*)", "(ㅠ_ㅠ)", "OTL", "ㄲ.ㄲ",
					"-,.ㅡ", "($_$)", "Orz", "S(@_@)/", "ㅡ_ㅡ+",
					"\u3161_\u3161^" },
			{ ":-)", ":-(", ":-P", "=-O", ":-*", ":O", "B-)", ":-$", ":-!",
					":-[", "O:-)", ":-\\", ":'(", ":-D" },
			{ "><", "-ㅂ-", "★-★", "◎-◎", "ㅡ_ㅡ", "ㅡㅅㅡ", "-ㅁ-", ">ㅇ<", "ㄱ-",
					"*-*", "♡-♡", "♡ㅇ♡", "^ㅡ^", "^^" },
			{ "\u3160\u3145\u3160", "\uff3c(-0-)/", "*(``*)\u00a0",
					"(\u2661\u2661)\u00a0", "(\u3065_-)\u00a0", "(-_\u3069)",
					"(\u3065_\u3069)\u00a0", "(\u3065_T)\u00a0",
					"(*^.\u261c)\u00a0", "\u250f(^^)\u251b", "(*^-^)\u00a0",
					"(`\u2312`)\u00a0", "(-0-)\u00a0", "(~.^)\u00a0" },
			{ "\u261e\u2661\u261c\u00a0", "(\u315c.\u315c)\u00a0",
					"(\u3160.\u3160)\u00a0", "\u261e\u3180\u261c\u00a0",
					"(@.@)\u00a0", "(\u25cf.\u25cf)",
					"(\u00a0\u261e.\u261c\u00a0)", "(\u00a0x\u00a0)\u00a0",
					"(\u3161,a\u3161)", "(\u02d8-\u02d8)", "s(-\u25bd-)/",
					"(T-\u02d8)", "(\u00b4o\uff40)", "(:\u00a0)" }, };

	/**
	 * The page index the current filtered entries were built for.
	 */
	private static int filteredFor = -1;

	/**
	 * The index for current page.
	 */
	private static int currentPage = 0;

	/**
	 * Total emoticon page count.
	 */
	private static int pageCount = 0;

	/**
	 * The emoticon text picker dialog.
	 */
	AlertDialog pickerDialog;

	/**
	 * This method load all emoticon entries into entries list.
	 */
	private void loadEntries() {
		// The entries come from a row per emoticon, where output is the page index and replacement
		// is the text, possibly empty for an unused slot.
		FqusDatabase db = FqusDatabase.getInstance(context);

		entries = db.getEmoticonRows();

		// The page count is the highest page index plus one; with no rows it stays 0.
		int max = -1;
		for (CursorRow row : entries) {
			if (row.output > max) {
				max = row.output;
			}
		}
		max += 1;
		pageCount = max;

		// Clearing the cache and resetting filteredFor forces getFilteredEntries() to rebuild from
		// the freshly loaded rows.
		if (filteredEntries != null) {
			filteredEntries.clear();
		}

		filteredFor = -1;

		db.close();
	}

	/**
	 * The method return filtered emoticons for current page
	 * 
	 * @return the entries of the current page
	 */
	private ArrayList<CursorRow> getFilteredEntries() {
		// An empty cache is rebuilt too, so a page with no rows is rescanned on every call.
		if (currentPage != filteredFor || filteredEntries == null
				|| filteredEntries.size() == 0) {
			if (filteredEntries == null) {
				filteredEntries = new ArrayList<CursorRow>();
			} else {
				filteredEntries.clear();
			}

			int cnt = entries.size();
			for (int i = 0; i < cnt; i++) {
				CursorRow row = entries.get(i);
				if (row.output == currentPage) {
					filteredEntries.add(row);
				}
			}
		}

		filteredFor = currentPage;
		return filteredEntries;
	}

	@Override
	public void setKeyboard(KeyLayout keyboard) {
		super.setKeyboard(keyboard);

		// emoticon switch on; update label immediately.
		showPage(currentPage);
	}

	/**
	 * Delegates to onKeyPress() as a long key press.
	 */
	@Override
	public boolean isKeyConsumed(KeyDefinition key) {
		// As a long press, pressing is accepted when a letter key maps to an existing slot.
		return onKeyPress(key, true);
	}

	@Override
	public boolean onKeyPress(KeyDefinition key, boolean isLongKeyPress) {
		// page switch key
		if (key.keyCode == 127) {
			return true;
		}

		int pos = -1;
		// Letter keys map to slots 0..25 of the current page, in order A to Z.
		if (key.keyCode >= KeyEvent.KEYCODE_A
				&& key.keyCode <= KeyEvent.KEYCODE_Z) {
			pos = key.keyCode - KeyEvent.KEYCODE_A;
		}

		if (pos < 0) {
			return false;
		}

		return pos < getFilteredEntries().size();
	}

	@Override
	public InputState handleKey(KeyDefinition key, boolean isLongKeyPress) {
		result.reset();

		if (key.keyCode == 127) {
			// switch page
			if (isLongKeyPress) {
				// show emoticon selection dialog.
				pickerDialog = new SelectOneDialog(context, view, true,
						new SelectOneDialog.SelectOneListener() {

							@Override
							public void onPositiveClick(int which) {
								pickerDialog = null;
							}

							@Override
							public void onNegativeClick() {
								pickerDialog = null;
							}

							@Override
							public String getItemText(int index) {
								RecycledStringBuilder sb = RecycledStringBuilder
										.obtain();
								for (CursorRow row : entries) {
									if (row.output == index
											&& row.replacement.length() > 0) {
										if (sb.length() > 0) {
											sb.append(' ');
										}

										sb.append(row.replacement);
									}
								}

								String ret = sb.toString();
								sb.recycle();
								return ret;

							}

							@Override
							public int getSelectOneDlgDefaultSelection() {
								return currentPage;
							}

							@Override
							public int getSelectOneDlgItemCount() {
								return pageCount;
							}

							@Override
							public void onItemSelected(int which) {
								showPage(which);
								dismissDialog();
								// Refreshes the keyboard so the labels set by showPage() appear
								// while the dialog is dismissed.
								TSGlobalIME.getInstance().refreshKeyboardView();
							}
						}).buildDialog();
			} else {
				// A short press advances one page and wraps to 0 after the last one; pending marks
				// that no text was committed.
				showPage(currentPage + 1);
				result.pending = true;
			}

			return result;
		} else {
			int pos = -1;
			if (key.keyCode >= KeyEvent.KEYCODE_A
					&& key.keyCode <= KeyEvent.KEYCODE_Z) {
				pos = key.keyCode - KeyEvent.KEYCODE_A;
			}

			if (pos < 0) {
				return result;
			}

			ArrayList<CursorRow> items = getFilteredEntries();
			if (pos < items.size()) {
				CursorRow row = items.get(pos);

				// A long press or an empty slot opens the editor for that entry instead of
				// inserting text.
				if (isLongKeyPress || row.replacement.length() < 1) {
					TSGlobalIME ime = TSGlobalIME.getInstance();
					if (ime != null) {
						ime.openEmoticonEditor(row.input);
					}
				} else {
					result.setText(row.replacement);
				}
			}
		}

		return result;
	}

	private void dismissDialog() {
		if (pickerDialog == null)
			return;

		if (pickerDialog.isShowing()) {
			pickerDialog.dismiss();
		}

		pickerDialog = null;
	}

	/**
	 * Called when this automata is activated. Closes the picker dialog.
	 */
	@Override
	public void setActive(boolean act) {
		dismissDialog();
	}

	@Override
	public void reset() {
		// Closes any open picker before jumping back to page 0.
		setActive(true);

		// come back to first page.
		showPage(0);
	}

	// out-of-range pages wrap around
	protected void showPage(int page) {
		// always reload emoticon entries.
		loadEntries();

		if (page < 0) {
			page = pageCount - 1;
		}
		currentPage = page >= pageCount ? 0 : page;

		if (keyboard == null)
			return;

		KeyDefinition key;

		// update the page key text
		String sLabel = "" + (currentPage + 1) + "/" + pageCount;
		// Requires the layout to contain a key with code 127; otherwise key is null here and this
		// line throws.
		key = keyboard.findKeyByCode(127);
		key.label = sLabel;

		// this is the filtered entries we shall put into those key definition
		// objects.
		ArrayList<CursorRow> entries = getFilteredEntries();
		int total = entries.size();

		String label;
		int keyPos;
		// update all the keyboard emoticon keys.
		int visibleRows = keyboard.getVisibleRowCount();
		for (int i = 0; i < visibleRows; i++) {
			int keyCount = keyboard.getRowKeyCount(i);
			for (int j = 0; j < keyCount; j++) {
				key = keyboard.getKeyAt(i, j);

				keyPos = -1;
				if (key.keyCode >= KeyEvent.KEYCODE_A
						&& key.keyCode <= KeyEvent.KEYCODE_Z) {
					keyPos = key.keyCode - KeyEvent.KEYCODE_A;
				}
				// Keys that are not letters, or whose slot is past this page's entries, keep the
				// labels they already had.
				if (keyPos < 0 || keyPos >= total)
					continue;

				// we also checked the replacement string.
				// if it's empty, we shall display '(+)' here.

				label = entries.get(keyPos).replacement;
				if (label.length() < 1) {
					label = "(+)";
				}

				key.label = label;
				key.shiftLabel = label;
				// Long-press alternates are removed so that a long press reaches handleKey as an
				// emoticon edit.
				key.clearLongKeys();
			}
		}
	}
}
