/*
 * Keeps one shared helper for the "colornote_temp.db" database, plus a LockedDatabase wrapper over
 * it, and getDatabase creates both lazily. close and setTempMode reset this shared state, so the
 * next getDatabase call reopens the file and wraps it again.
 */
package com.sylalor.colornote.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {
	Context context;
	NoteProvider.DatabaseHelper helper;
	LockedDatabase database;

	static DatabaseManager instance;

	DatabaseManager(Context context) {
		this.context = context;
	}

	public static DatabaseManager getInstance(Context context) {
		if (instance == null) {
			// The application context is stored, not the caller's own context, because the
			// singleton outlives any single caller.
			instance = new DatabaseManager(context.getApplicationContext());
		}
		return instance;
	}

	public void close() {
		if (helper != null) {
			// The data is cleared before the helper closes; if database was already null,
			// getDatabase reopens it first so the clear still runs.
			NoteProvider.clearAllData(getDatabase());
			database = null;
			helper.close();
			helper = null;
			deleteTempDatabase();
		}
	}

	public void deleteTempDatabase() {
		context.deleteDatabase("colornote_temp.db");
	}

	public LockedDatabase getDatabase() {
		if (database == null) {
			if (helper == null) {
				helper = new NoteProvider.DatabaseHelper(context, "colornote_temp.db");
			}
			SQLiteDatabase plainDatabase =  helper.getWritableDatabase();
			database = new LockedDatabase(plainDatabase);
		}
		return database;
	}

	public void setTempMode(boolean temp) {
		if (temp) {
			if (helper == null) {
				deleteTempDatabase();
				helper = new NoteProvider.DatabaseHelper(context, "colornote_temp.db");
				database = null;
			}

			NoteProvider.clearAllData(getDatabase());
		} else {
			helper = new NoteProvider.DatabaseHelper(context, "colornote_temp.db");
			database = null;
		}
	}

}
