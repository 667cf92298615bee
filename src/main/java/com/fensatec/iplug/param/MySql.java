package com.fensatec.iplug.param;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The app's SQLite store: one database file in the app's storage, opened for each table access.
 */
public class MySql {

	private static final String DB_NAME = "iplug.db";
	private final Context m_context;
	private SQLiteDatabase m_db = null;

	public MySql(Activity act) {
		m_context = act.getApplicationContext();
	}

	/** Opens the database for work on sTable; an open database is kept. */
	public void open(String sTable) {
		if (m_db == null || !m_db.isOpen()) {
			m_db = m_context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		}
	}

	public boolean isTableExist(String sTable) {
		Cursor cursor = m_db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] {sTable});
		boolean bExist = cursor.getCount() > 0;
		cursor.close();
		return bExist;
	}

	public void execsql(String sql) {
		m_db.execSQL(sql);
	}

	public Cursor fetcharray(String sql) {
		return m_db.rawQuery(sql, null);
	}

	public void close() {
		if (m_db != null) {
			m_db.close();
			m_db = null;
		}
	}
}
