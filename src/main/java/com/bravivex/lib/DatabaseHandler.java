package com.bravivex.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's SQLite database: the meta_data key/value store, synced events and specialists, the
 * downloaded prayer-time tables and the prayer-calculation parameters. One shared instance comes
 * from BravivexApplication.getHelper.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "actif_signage";
	/**
	 * Raising this runs onUpgrade, which drops every table, so all synced rows and meta_data
	 * settings are lost and must be fetched or saved again.
	 */
	private static final int DATABASE_VERSION = 11;
	private static final String TAG = "DatabaseHandler";

	/** the version the database had before onUpgrade, 0 when it was not upgraded */
	public static int previousVersion = 0;
	public Context mContext;

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE meta_data (id INTEGER PRIMARY KEY AUTOINCREMENT, meta_id TEXT, meta_key TEXT, meta_value TEXT)");
		// This index only speeds lookups and is not unique. Each (meta_id, meta_key) pair stays a
		// single row only because write_meta updates before it inserts.
		db.execSQL("CREATE INDEX meta_data_key ON meta_data (meta_id, meta_key)");
		db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, venueid TEXT, eventid TEXT, category TEXT, event_status TEXT, file_type TEXT, "
				+ "start_active_day INTEGER, end_active_day INTEGER, start_date TEXT, end_date TEXT, sync_date TEXT, event_name TEXT, event_desc TEXT, "
				+ "fileloc TEXT, package TEXT, promote TEXT, details TEXT)");
		db.execSQL("CREATE TABLE specialist (id INTEGER PRIMARY KEY AUTOINCREMENT, specialistid TEXT, userid TEXT, name TEXT, venueid TEXT, user_type TEXT, "
				+ "active_status TEXT, availability TEXT, online TEXT, onlineStatus TEXT, sync_date TEXT, details TEXT)");
		// daily prayer times of a zone, times as "HH:mm"
		db.execSQL("CREATE TABLE solat_time (id INTEGER PRIMARY KEY AUTOINCREMENT, zone TEXT, solat_date TEXT, imsak TEXT, subuh TEXT, syuruk TEXT, "
				+ "zohor TEXT, asar TEXT, maghrib TEXT, isyak TEXT)");
		// one row: the prayer-calculation method of the venue's country
		db.execSQL("CREATE TABLE calc_param (id INTEGER PRIMARY KEY, asr INTEGER, syuruk INTEGER, dhuha INTEGER, high_lat INTEGER, dosa INTEGER, "
				+ "misr INTEGER, hanifi INTEGER, altitude INTEGER, fajr_angle REAL, isha_angle REAL, gmt REAL, juristic REAL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// This is set before the tables are dropped, so later code can tell that an upgrade wiped
		// the data. It stays 0 on a fresh install, because onCreate never sets it, and it lives
		// only as long as the process.
		previousVersion = oldVersion;
		// Every table is dropped whatever oldVersion is; there is no migration of rows.
		db.execSQL("DROP TABLE IF EXISTS meta_data");
		db.execSQL("DROP TABLE IF EXISTS events");
		db.execSQL("DROP TABLE IF EXISTS specialist");
		db.execSQL("DROP TABLE IF EXISTS solat_time");
		db.execSQL("DROP TABLE IF EXISTS calc_param");
		onCreate(db);
	}

	public SQLiteDatabase getReadableDB() {
		return getReadableDatabase();
	}

	public SQLiteDatabase getWritableDB() {
		return getWritableDatabase();
	}

	/**
	 * The stored value, or "" when there is no row.
	 */
	public String get_meta_data(String metaId, String metaKey) {
		return get_meta_data(metaId, metaKey, "");
	}

	/**
	 * The lock is on this instance; QuranDBHandler's meta calls lock its own instance, not this
	 * one.
	 */
	public synchronized String get_meta_data(String metaId, String metaKey, String def) {
		return read_meta(getReadableDatabase(), metaId, metaKey, def);
	}

	/**
	 * Inserts, or overwrites the value of the row with the same (meta_id, meta_key).
	 */
	public synchronized void save_meta_data(String metaId, String metaKey, String value) {
		write_meta(getWritableDatabase(), metaId, metaKey, value);
	}

	/** the meta_data store of a database (this one's, and the Quran database's) */
	static String read_meta(SQLiteDatabase db, String metaId, String metaKey, String def) {
		Cursor c = db.rawQuery("SELECT meta_value FROM meta_data WHERE meta_id=? AND meta_key=?", new String[]{metaId, metaKey});
		try {
			// A stored NULL meta_value comes back as null, not def. If duplicate rows exist, the
			// first row the query yields wins.
			return c.moveToFirst() ? c.getString(0) : def;
		} finally {
			c.close();
		}
	}

	static void write_meta(SQLiteDatabase db, String metaId, String metaKey, String value) {
		ContentValues values = new ContentValues();
		values.put("meta_value", value);
		// Updating first keeps one row per pair. When duplicates exist, all of them get the new
		// value.
		if (db.update("meta_data", values, "meta_id=? AND meta_key=?", new String[]{metaId, metaKey}) == 0) {
			// The key columns are added only for the insert, since the update matches on them.
			values.put("meta_id", metaId);
			values.put("meta_key", metaKey);
			db.insert("meta_data", null, values);
		}
	}

	public synchronized void delete_meta_data_entry(String metaId, String metaKey) {
		getWritableDatabase().delete("meta_data", "meta_id=? AND meta_key=?", new String[]{metaId, metaKey});
	}

	/**
	 * rowId is the id column, not meta_id.
	 */
	public synchronized void delete_meta_data_by_id(String rowId) {
		getWritableDatabase().delete("meta_data", "id=?", new String[]{rowId});
	}

	/**
	 * Number of stored daily prayer-time rows of the zone from date (yyyy-MM-dd) on.
	 */
	public int getSolatTimeCount(String zoneCode, String dateYmd) {
		// The comparison is on text. It follows date order only because zero-padded yyyy-MM-dd
		// sorts the same way as text.
		Cursor c = getReadableDatabase().rawQuery("SELECT count(*) FROM solat_time WHERE zone=? AND solat_date>=?", new String[]{zoneCode, dateYmd});
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * Stores the prayer-calculation method parameters of the venue's country.
	 */
	public void updateContact(int asr, int syuruk, int dhuha, int high_lat, int dosa, int misr, int hanifi, int altitude,
							  double fajrAngle, double ishaAngle, double gmt, double juristic) {
		ContentValues values = new ContentValues();
		// The fixed id 1 with CONFLICT_REPLACE replaces the previous row. Every column is put each
		// time, so none is left at its default.
		values.put("id", 1);
		values.put("asr", asr);
		values.put("syuruk", syuruk);
		values.put("dhuha", dhuha);
		values.put("high_lat", high_lat);
		values.put("dosa", dosa);
		values.put("misr", misr);
		values.put("hanifi", hanifi);
		values.put("altitude", altitude);
		values.put("fajr_angle", fajrAngle);
		values.put("isha_angle", ishaAngle);
		values.put("gmt", gmt);
		values.put("juristic", juristic);
		getWritableDatabase().insertWithOnConflict("calc_param", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Keeps the translation map of each supported language (meta language_text/<language>).
	 */
	public void set_language(JSONObject langStrings, JSONArray langSupport) {
		for (int i = 0; i < langSupport.length(); i++) {
			String lang = langSupport.optString(i);
			// A language missing from langStrings, or not an object there, is skipped and keeps
			// its previously stored map.
			JSONObject map = langStrings.optJSONObject(lang);
			if (map != null) save_meta_data("language_text", lang, map.toString());
		}
	}

	/**
	 * The translation map of a language, or null when none is stored.
	 */
	public JSONObject get_language(String language) {
		String s = get_meta_data("language_text", language);
		// A missing row and a stored empty string both give null.
		if (s == null || s.length() == 0) return null;
		try {
			return new JSONObject(s);
		} catch (JSONException e) {
			// Stored text that does not parse counts as no map.
			return null;
		}
	}

	public String get_download_svr() {
		return get_meta_data("download", "svr");
	}

	/**
	 * The cached file (relative to the files folder) of an image link, or "".
	 */
	public String get_link_file(String uri) {
		// This lookup is keyed by uri under link_uri. save_link(id, uri) writes a separate entry
		// under link_file keyed by id.
		return get_meta_data("link_uri", uri);
	}

	public void save_link(String id, String uri) {
		save_meta_data("link_file", id, uri);
	}

	/**
	 * Saves the bitmap of an image link into the files folder and records it for the link.
	 */
	public void save_link(String id, String uri, Bitmap bmp) {
		// The name comes from the uri's hashCode, so two uris with equal hashes share a file and
		// the later write wins. A hash of 255 gives "links/ff.png"; a negative hash such as -1
		// gives "links/ffffffff.png".
		String name = "links/" + Integer.toHexString(uri.hashCode()) + ".png";
		File f = new File(BravivexApplication.get_external_path(), name);
		f.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(f);
			// PNG is lossless; the quality argument does not affect it.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// The link_uri entry is written only after the file is, so a failed write leaves
			// get_link_file at its earlier value or "".
			save_meta_data("link_uri", uri, name);
		} catch (Exception e) {
			Log.d(TAG, "save_link failed:" + e);
		}
		// The id-to-uri record is saved even when writing the file failed.
		save_link(id, uri);
	}
}
