/*
 * Each getInstance builds a new helper on the application context, opens and seeds it, and the
 * caller closes it. The create statements make four tables and insert default ko and en layouts
 * once; seedRows then fills labels, their first sentences and the emoticon pages only while those
 * tables are empty. Layout rows are keyed by language and ordered by seq, sentences hang off
 * labels by label_id and reach callers as TextRange items, and emoticons reach them as CursorRow
 * objects keyed by id.
 */
package com.ralnelia.gkbd.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ralnelia.gkbd.automata.CursorRow;
import com.ralnelia.gkbd.automata.TSEmoticonAutomata;
import com.ralnelia.gkbd.label.LabelStrings;
import com.ralnelia.gkbd.label.TextRange;

import java.util.ArrayList;

/**
 * The user's keyboard data: the layout chosen per language, the quick sentences (FQUS) with their
 * key labels, and the emoticon pages. Every getInstance call opens a new helper that the caller
 * closes.
 */
public class FqusDatabase extends AppDatabaseHelper {
	/**
	 * INSERT OR IGNORE keeps a layout the user changed from being reset when these statements run
	 * again.
	 */
	private static final String[] createStatements = {
			"CREATE TABLE IF NOT EXISTS layouts (lang TEXT PRIMARY KEY, layout TEXT NOT NULL, seq INTEGER NOT NULL)",
			"CREATE TABLE IF NOT EXISTS labels (id INTEGER PRIMARY KEY, label TEXT)",
			"CREATE TABLE IF NOT EXISTS sentences (id INTEGER PRIMARY KEY AUTOINCREMENT, label_id INTEGER NOT NULL, text TEXT)",
			"CREATE TABLE IF NOT EXISTS emoticons (id INTEGER PRIMARY KEY, page INTEGER NOT NULL, text TEXT NOT NULL)",
			"INSERT OR IGNORE INTO layouts VALUES ('ko','kbd_ko_qwerty',0)",
			"INSERT OR IGNORE INTO layouts VALUES ('en','kbd_en_qwerty',1)"
	};

	// label ids 1..15 match the keys A..O (LabelStrings.toIndex)
	private static final int LABEL_COUNT = 15;
	// LabelStrings has values for the first 10 labels only
	private static final int VALUE_COUNT = 10;

	/**
	 * Returns an opened helper, or null when the database cannot be opened.
	 */
	public static FqusDatabase getInstance(Context ctx) {
		Context appCtx = ctx.getApplicationContext();
		if (appCtx == null)
			appCtx = ctx;

		FqusDatabase fqus = new FqusDatabase(appCtx);
		if (!fqus.open())
			return null;

		// Runs on every open but inserts nothing once the tables have rows.
		fqus.seedRows();
		return fqus;
	}

	private FqusDatabase(Context ctx) {
		super(ctx, buildDbName(ctx, "fqus"), createStatements);
	}

	/**
	 * Fills the labels (with their sentences) and emoticons tables when they are empty.
	 */
	private void seedRows() {
		LabelStrings strings = LabelStrings.getInstance(appContext);

		// Labels are never deleted, so an empty labels table means a new database; the sentences
		// are seeded with them, so sentences the user deleted do not come back.
		if (countRows("labels", null) == 0) {
			for (int id = 1; id <= LABEL_COUNT; id++) {
				db.execSQL("INSERT INTO labels (id, label) VALUES (?, ?)",
						new Object[] { id, strings.getLabel(id) });
			}
			// Only labels 1 to 10 get a starting sentence; labels 11 to 15 start empty.
			for (int labelId = 1; labelId <= VALUE_COUNT; labelId++) {
				db.execSQL("INSERT INTO sentences (label_id, text) VALUES (?, ?)",
						new Object[] { labelId, strings.getValue(labelId) });
			}
		}

		if (countRows("emoticons", null) == 0) {
			// ids start at 1 (page * 14 + slot + 1); emoid 0 means no row
			int id = 1;
			String[][] pages = TSEmoticonAutomata.EMOTICONS;
			for (int page = 0; page < pages.length; page++) {
				// ids run on across pages: page 0 slot 0 is 1, and with 14 slots per page, page 1
				// slot 2 is 17.
				for (int slot = 0; slot < pages[page].length; slot++) {
					db.execSQL("INSERT INTO emoticons (id, page, text) VALUES (?, ?, ?)",
							new Object[] { id, page, pages[page][slot] });
					id++;
				}
			}
		}
	}

	// the first column of every row of the query
	private ArrayList<String> readColumn(String sql) {
		ArrayList<String> values = new ArrayList<String>();
		// An empty result gives an empty list; the cursor is closed either way.
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		return values;
	}

	// the first column of the first row the query finds for the argument, or def
	private String readValue(String sql, String arg, String def) {
		String value = def;
		Cursor c = db.rawQuery(sql, new String[] { arg });
		// Only the first row is read; with no row def comes back unchanged, so a null def passes
		// through.
		if (c.moveToFirst()) {
			value = c.getString(0);
		}
		c.close();
		return value;
	}

	/****************************************************************************
	 * Language -> keyboard layout id.
	 ****************************************************************************/

	public ArrayList<String> getAllNames() {
		// In a new database this gives ko then en.
		return readColumn("SELECT lang FROM layouts ORDER BY seq");
	}

	/**
	 * The layout id stored for the language, or null when it has none.
	 */
	public String getKeyboardId(String lang) {
		return readValue("SELECT layout FROM layouts WHERE lang=?", lang, null);
	}

	/**
	 * A new language goes to the end of the order; an existing one keeps its place.
	 */
	public void setKeyboardLayout(String lang, String layoutId) {
		// seq is the row count before the insert, so with ko at 0 and en at 1 a new language gets
		// 2; an existing language is ignored here and only its layout changes below.
		db.execSQL("INSERT OR IGNORE INTO layouts (lang, layout, seq) VALUES (?, ?, (SELECT COUNT(*) FROM layouts))",
				new Object[] { lang, layoutId });
		// Runs for new and existing languages alike; for a new one it writes the same layout
		// again.
		db.execSQL("UPDATE layouts SET layout=? WHERE lang=?", new Object[] { layoutId, lang });
	}

	/****************************************************************************
	 * Quick sentences.
	 ****************************************************************************/

	public ArrayList<String> getKeyLabels() {
		return readColumn("SELECT label FROM labels ORDER BY id");
	}

	/**
	 * The label text, or "" when the label has no row.
	 */
	public String readLabel(int labelId) {
		return readValue("SELECT label FROM labels WHERE id=?", String.valueOf(labelId), "");
	}

	public void updateLabel(int labelId, String label) {
		// Also creates the label row when that id has none.
		db.execSQL("INSERT OR REPLACE INTO labels (id, label) VALUES (?, ?)",
				new Object[] { labelId, label });
	}

	/**
	 * Each item holds the text, the row id in rangeStart and the label id in rangeEnd.
	 */
	public ArrayList<TextRange> getSentences(int labelId) {
		ArrayList<TextRange> items = new ArrayList<TextRange>();
		// AUTOINCREMENT ids only grow, so the order is the order of insertion.
		Cursor c = db.rawQuery("SELECT id, label_id, text FROM sentences WHERE label_id=? ORDER BY id",
				new String[] { String.valueOf(labelId) });
		while (c.moveToNext()) {
			TextRange item = new TextRange();
			item.rangeStart = c.getInt(0);
			item.rangeEnd = c.getInt(1);
			item.text = c.getString(2);
			items.add(item);
		}
		c.close();
		return items;
	}

	/**
	 * rangeStart 0 adds a sentence under the label id in rangeEnd and stores the new row id in
	 * rangeStart; otherwise the text of row rangeStart is replaced.
	 */
	public void saveItem(TextRange item) {
		if (item.rangeStart == 0) {
			ContentValues values = new ContentValues();
			values.put("label_id", item.rangeEnd);
			values.put("text", item.text);
			// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails, and that
			// value is stored in rangeStart.
			item.rangeStart = (int) db.insert("sentences", null, values);
		} else {
			// Only the text changes; the row keeps its label.
			db.execSQL("UPDATE sentences SET text=? WHERE id=?", new Object[] { item.text, item.rangeStart });
		}
	}

	public void deleteItem(TextRange item) {
		db.delete("sentences", "id=?", new String[] { String.valueOf(item.rangeStart) });
	}

	/****************************************************************************
	 * Emoticons: rows read as CursorRow (input = id, output = page, replacement = text).
	 ****************************************************************************/

	public ArrayList<CursorRow> getEmoticonRows() {
		ArrayList<CursorRow> rows = new ArrayList<CursorRow>();
		// Rows come page by page, in id order within each page.
		Cursor c = db.rawQuery("SELECT id, page, text FROM emoticons ORDER BY page, id", null);
		while (c.moveToNext()) {
			rows.add(new CursorRow(c));
		}
		c.close();
		return rows;
	}

	/**
	 * The emoticon row with that id, or null.
	 */
	public CursorRow loadRow(int id) {
		CursorRow row = null;
		Cursor c = db.rawQuery("SELECT id, page, text FROM emoticons WHERE id=?",
				new String[] { String.valueOf(id) });
		if (c.moveToFirst()) {
			row = new CursorRow(c);
		}
		c.close();
		return row;
	}

	public void saveRow(CursorRow row) {
		// Only the text is written, to the row whose id is in input; the page stays, and an
		// unknown id changes nothing.
		db.execSQL("UPDATE emoticons SET text=? WHERE id=?", new Object[] { row.replacement, row.input });
	}
}
