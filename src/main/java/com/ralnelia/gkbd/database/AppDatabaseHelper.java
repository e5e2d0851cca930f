/*
 * Wraps SQLiteOpenHelper at schema version 2 with empty onCreate and onUpgrade; instead, open()
 * obtains the writable database and runs every supplied schema statement on each call, printing
 * and skipping any that fail. The handle is kept in db, which execute2, query, deleteRows and
 * countRows use, so open() has to succeed before them; close() sets it back to null.
 */
package com.ralnelia.gkbd.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDatabaseHelper extends SQLiteOpenHelper {
	public static String escapeSql(String str) {
		// Doubles single quotes for use inside SQL literals, so it's becomes it''s.
		return str.replaceAll("'", "''");
	}

	public static String buildDbName(Context context, String dbName) {
		String dbPrefixName = context.getPackageName();
		// Keeps only the last package segment: package com.example.app with "x.db" gives
		// "app_dbx.db".
		int pos = dbPrefixName.lastIndexOf('.');
		if (pos >= 0) {
			dbPrefixName = dbPrefixName.substring(pos + 1);
		}
		dbPrefixName += "_db"; // add DB prefix.

		dbName = dbPrefixName + dbName;
		return dbName;
	}

	protected Context appContext;
	protected SQLiteDatabase db;
	protected String[] schemaStatements;

	protected AppDatabaseHelper(Context ctx, String dbName, String[] schema) {
		super(ctx, dbName, null, 2);
		appContext = ctx;
		schemaStatements = schema;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private void runSchema(SQLiteDatabase db) {
		if (schemaStatements == null)
			return;

		for (String sql : schemaStatements) {
			try {
				db.execSQL(sql);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean open() {
		try {
			db = getWritableDatabase();
			runSchema(db);
		} catch (Exception e) {
			db = null;
		}

		return db != null;
	}

	public boolean isOpen() {
		return db != null ? true : false;
	}

	public boolean execute2(String sql) {
		try {
			db.execSQL(sql);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public Cursor query(String tbl_name, String[] cols, String condition,
			String order_by) {
		try {
			Cursor c = db.query(tbl_name, cols, condition, null, null, null,
					order_by);
			// The cursor comes back positioned on its first row; any failure yields null.
			c.moveToFirst();
			return c;
		} catch (Exception e) {
		}
		return null;
	}

	public void deleteRows(String tbl_name, String condition) {
		try {
			db.delete(tbl_name, condition, null);
		} catch (Exception e) {
		}
	}

	public int countRows(String table, String condition) {
		try {
			// Counts with count(*); any error returns 0, the same as an empty table.
			Cursor c = db.query(table, new String[] { "count(*) as cnt" },
					condition, null, null, null, null);
			c.moveToFirst();
			int cnt = c.getInt(0);
			c.close();

			return cnt;
		} catch (Exception e) {
		}

		return 0;
	}

	@Override
	public synchronized void close() {
		super.close();
		try {
			db.close();
			db = null;
		} catch (Exception e) {
		}
	}

}
