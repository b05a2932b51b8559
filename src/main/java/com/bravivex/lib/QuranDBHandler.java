package com.bravivex.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The Quran text database (databases/actif_quran): verses by DatabaseID (1 = Arabic, other ids
 * translations), sura and verse, and its own meta_data store.
 */
public class QuranDBHandler extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "actif_quran";
	private static final int DATABASE_VERSION = 1;

	public QuranDBHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS is required because onCreate also runs from onUpgrade and onOpen on
		// databases that already exist.
		db.execSQL("CREATE TABLE IF NOT EXISTS quran (DatabaseID INTEGER, SuraID INTEGER, VerseID INTEGER, AyahText TEXT)");
		// This index matches the three-column match in save_quranic_verse.
		db.execSQL("CREATE INDEX IF NOT EXISTS quran_verse ON quran (DatabaseID, SuraID, VerseID)");
		db.execSQL("CREATE TABLE IF NOT EXISTS meta_data (id INTEGER PRIMARY KEY AUTOINCREMENT, meta_id TEXT, meta_key TEXT, meta_value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade keeps all rows and only adds missing tables.
		onCreate(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		// a database copied from the assets may lack the tables this class adds
		if (!db.isReadOnly()) onCreate(db);
	}

	public SQLiteDatabase getReadableDB() {
		return getReadableDatabase();
	}

	/**
	 * The lock is on this instance, separate from DatabaseHandler's.
	 */
	public synchronized String get_meta_data(String metaId, String metaKey) {
		return DatabaseHandler.read_meta(getReadableDatabase(), metaId, metaKey, "");
	}

	public synchronized void save_meta_data(String metaId, String metaKey, String value) {
		DatabaseHandler.write_meta(getWritableDatabase(), metaId, metaKey, value);
	}

	/**
	 * Inserts the verse, or replaces its text when it is already stored.
	 */
	public synchronized void save_quranic_verse(int databaseId, int suraId, int verseId, String text) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("AyahText", text);
		String[] args = new String[]{String.valueOf(databaseId), String.valueOf(suraId), String.valueOf(verseId)};
		// quran has no unique key, so one row per verse is kept only when verses are written
		// through this update-then-insert.
		if (db.update("quran", values, "DatabaseID=? AND SuraID=? AND VerseID=?", args) == 0) {
			values.put("DatabaseID", databaseId);
			values.put("SuraID", suraId);
			values.put("VerseID", verseId);
			db.insert("quran", null, values);
		}
	}
}
