/*
 * Turns consecutive keys starting at A into phrase keys. setKeyboard calls loadSentences, which
 * writes database labels onto those keys and caches each key's sentence list in sentenceMap under
 * its LabelStrings index. handleKey then sends a lone sentence at once, opens the editor for empty
 * keys or long presses, or shows a ListMenuDialog picker. The picker's Listener callbacks read the
 * sentences field that showSentencePicker stores. draw also writes the shortened label into
 * key.name for getKeyLabel.
 */
package com.ralnelia.gkbd.automata;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.widget.Toast;

import com.ralnelia.gkbd.database.FqusDatabase;
import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.key.KeyLayout;
import com.ralnelia.gkbd.label.LabelStrings;
import com.ralnelia.gkbd.label.TextRange;
import com.ralnelia.gkbd.skin.LabelKeyStyle;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.view.popup.ListMenuDialog;
import com.ralnelia.input.koreanlite.TSGlobalIME;

import java.util.ArrayList;
import java.util.Hashtable;

public class TSFQUSAutomata extends TSAutomata implements ListMenuDialog.Listener {
	private Hashtable<String, ArrayList<TextRange>> sentenceMap;
	ListMenuDialog popup;

	@Override
	public void setKeyboard(KeyLayout keybd) {
		super.setKeyboard(keybd);
		loadSentences();
	}

	@Override
	public boolean onKeyPress(KeyDefinition key, boolean isLongKeyPress) {
		// accept only fqus key press
		boolean accept = true;
		int cindex = LabelStrings.toIndex(key.keyCode);
		// Keys whose LabelStrings index is below 1 are not phrase keys, so they are refused.
		if (cindex < 1) {
			accept = false;
		}

		return accept;
	}

	@Override
	public boolean isKeyConsumed(KeyDefinition key) {
		// The answer depends only on the key code, so the long-press flag makes no difference.
		return onKeyPress(key, true);
	}

	private int countSentences(KeyDefinition key) {
		ArrayList<TextRange> sentences = findSentences(key);
		if (sentences == null) {
			return 0;
		}

		return sentences.size();
	}

	@Override
	public InputState handleKey(KeyDefinition key, boolean isLongKeyPress) {
		int cindex = LabelStrings.toIndex(key.keyCode);
		ArrayList<TextRange> sentences = findSentences(key);
		// A key with no cached list counts as zero sentences, the same as an empty list.
		int size = sentences == null ? 0 : sentences.size();

		boolean consume = true;
		String sentence;
		if (isLongKeyPress) {
			// A long press always opens the editor for this key, whatever its sentence count, and
			// shows no hint.
			commitKey(cindex, sentences, size, false);
		} else {
			// single key press. count the number of sentences assigned to this
			// key.
			if (size == 0) {
				commitKey(cindex, sentences, size, true);
			} else if (size == 1) {
				// we should automatically select this sentence.
				sentence = sentences.get(0).text;

				TSGlobalIME ime = TSGlobalIME.getInstance();
				ime.sendString(sentence, 0, 0);
			} else {
				// The picker path leaves the switch-chain flag set here; onItemSelected clears it
				// once a sentence is chosen.
				consume = false;

				showSentencePicker(sentences);
			}
		}

		// time to leave the FQUS keyboard.
		if (consume) {
			TSGlobalIME.getInstance().setSwitchChainFlag(false);
		}

		// Every branch returns null; text leaves through TSGlobalIME.sendString instead of the
		// result object.
		return null;
	}

	@Override
	public void setActive(boolean act) {
		// Any open picker is closed on every activation change, whichever value act has.
		if (popup != null) {
			popup.dismiss();
			popup = null;
		}
	}

	protected void commitKey(int cindex, final ArrayList<TextRange> sentences,
			int size, boolean autoLoop) {
		// The hint toast appears only for a short press on an empty key, while the editor opens in
		// both cases.
		if (size == 0 && autoLoop) {
			// tell user how to register FQUS key: Long Tap on the key.
			String str = ResourceResolver.getInstance(context).getStringByName(
					"@string/fqus_alert_register_new",
					"You should add a sentence first.");
			Toast.makeText(context, str, Toast.LENGTH_LONG).show();
		}

		TSGlobalIME.getInstance().openFqusEditor(cindex);
	}

	public void showSentencePicker(final ArrayList<TextRange> sentences) {
		// The list is kept for the ListMenuDialog.Listener callbacks, and any older popup is closed first
		// so only one is shown.
		this.sentences = sentences;
		if (popup != null) {
			popup.dismiss();
			popup = null;
		}

		popup = new ListMenuDialog(context, "", view, this);
		String sButtonText = context.getResources().getString(
				android.R.string.cancel);
		popup.addButton(sButtonText, 0);
		popup.show();
	}

	private ArrayList<TextRange> findSentences(KeyDefinition key) {
		int cindex = LabelStrings.toIndex(key.keyCode);
		if (cindex <= 0) {
			return null;
		}

		String id = String.valueOf(cindex);
		// The index as a decimal string is the map key, so index 3 looks up "3".
		if (sentenceMap.containsKey(id)) {
			return sentenceMap.get(id);
		}

		return null;
	}

	protected void loadSentences() {
		if (sentenceMap == null) {
			sentenceMap = new Hashtable<String, ArrayList<TextRange>>();
		} else {
			// Clearing on reload drops entries left from an earlier layout.
			sentenceMap.clear();
		}

		FqusDatabase db = null;
		try {
			db = FqusDatabase.getInstance(context);

			KeyDefinition key;
			ArrayList<String> files = db.getKeyLabels();
			int cnt = files.size();

			String id;
			int index;
			for (int i = 0; i < cnt; i++) {
				// map the fqus index to keycode
				int keyCode = KeyEvent.KEYCODE_A + i;
				// Label i goes to the key with code KEYCODE_A + i, so i = 2 lands on KEYCODE_C; a
				// layout without that key throws, and the outer catch stops loading the remaining
				// labels.
				key = keyboard.findKeyByCode(keyCode);

				// set label to the key
				key.label = files.get(i);
				key.shiftLabel = files.get(i);

				// The id is rebuilt from the found key's code so it matches the one findSentences
				// computes later.
				index = LabelStrings.toIndex(key.keyCode);

				// cache the sentences assigned to this key
				id = String.valueOf(index);
				ArrayList<TextRange> sentences = db.getSentences(index);
				// A null list gets no map entry, and findSentences then returns null for that key.
				if (sentences != null) {
					sentenceMap.put(id, sentences);
				}
			}
		} catch (Exception e) {
		} finally {
			// Load errors are swallowed, leaving sentenceMap with whatever was filled so far; the
			// database is closed either way.
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private float textSize;
	private Rect frame2;
	private ArrayList<TextRange> sentences;

	@Override
	public void onItemSelected(ListMenuDialog d, int index) {
		// index is a position in the list last passed to showSentencePicker.
		String sentence = sentences.get(index).text;
		TSGlobalIME ime = TSGlobalIME.getInstance();
		ime.sendString(sentence, 0, 0);
		ime.setSwitchChainFlag(false);
	}

	@Override
	public void onButtonClick(ListMenuDialog d, int whichButton) {
		d.dismiss();
	}

	@Override
	public int getItemCount(ListMenuDialog d) {
		try {
			// Returns 0 while no picker list has been stored yet.
			return sentences.size();
		} catch (Exception e) {
		}
		return 0;
	}

	@Override
	public String getItemText(ListMenuDialog d, int index) {
		try {
			return sentences.get(index).text;
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public void draw(Canvas canvas, Paint paint, KeyDefinition key,
			LabelKeyStyle style, boolean activate, int backColor) {
		// don't draw if no style exists
		if (style == null)
			return;

		String sLabel = key.label;
		Rect frame = key.getContentBounds();

		// precalculate text font size
		if (textSize == 0) {
			// Computed once, on the first draw: the sample "EMAIL " is fitted into 80% of that
			// key's width and 60% of its height, and every later key reuses the size.
			textSize = DrawUtils.searchTextSize(paint, "EMAIL ",
					frame.width() * 0.8f, frame.height() * 0.6f);
		}

		int textColor = activate ? style.overTextColor : style.textColor;
		if (sLabel != null && sLabel.length() > 0) {
			// A non-zero backColor overrides the style's text color.
			if (backColor != 0) {
				paint.setColor(backColor);
			} else {
				paint.setColor(textColor);
			}
			paint.setTextSize(textSize);

			// limit drawn text entire string length in 80% space of the key
			// buttn
			key.name = DrawUtils.ellipsize(paint, sLabel, textSize,
					frame.width() * 0.8f, "...");

			DrawUtils.drawText(canvas, paint, frame, key.name, 34);

			// draw plus symbol if this key is still empty
			int count = countSentences(key);
			if (count < 1) {
				if (frame2 == null) {
					frame2 = new Rect();
				}

				// The marker uses 80% of the label size; a 30px label gives a 24px marker.
				float sz = textSize * 0.8f;
				paint.setTextSize(sz);

				int height = (int) DrawUtils.getTextHeight(paint);

				// draw at the bottom of the key
				frame2.set(frame);
				// The marker band is one text height tall, flush with the key's bottom edge.
				frame2.top = (int) (frame.bottom - height);
				frame2.bottom = frame2.top + height;

				int alpha = paint.getAlpha();
				// Halving alpha, so 255 becomes 127, fades the marker; restoring it afterwards
				// keeps the shared paint unchanged for later keys.
				paint.setAlpha(alpha >> 1);
				DrawUtils.drawText(canvas, paint, frame2, "(+)", 36);
				paint.setAlpha(alpha);
			}
		} else {
			// An empty label clears key.name, so getKeyLabel returns null and the default label is
			// used.
			key.name = null;
		}
	}

	@Override
	public CharSequence getKeyLabel(KeyDefinition key, boolean showShiftLabel) {
		// key.name holds the ellipsized label generated in draw().
		return key == null ? null : key.name;
	}
}
