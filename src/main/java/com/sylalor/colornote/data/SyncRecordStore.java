/*
 * Saves sync bookkeeping in SharedPreferences and leaves the key layout to a SyncPrefsWriter. Each
 * save method builds one editor, writes the timestamp first, adds its own fields and commits
 * synchronously. Every save therefore lands as one batch or throws IOException. loadSyncState
 * makes sure a creation time exists, then builds a SyncRecord from these preferences plus the
 * separately supplied sync preferences.
 */
package com.sylalor.colornote.data;

import android.content.SharedPreferences;

import com.sylalor.colornote.sync.SyncEntry;
import com.sylalor.colornote.sync.Timestamp;
import com.sylalor.colornote.sync.auth.SyncJobResult;

import java.io.IOException;
import java.util.logging.Logger;

public class SyncRecordStore {

	private static final Logger log = Logger.getLogger("ColorNote.SyncRecordStore");

	public interface PreferencesProvider {
		SharedPreferences openPreferences();
	}

	private final PreferencesProvider provider;
	private final SharedPreferences syncPreferences;


	/**
	 * Opened lazily through provider on first use and null until then.
	 */
	private SharedPreferences preferences;


	private final SyncPrefsWriter recordWriter;

	public SyncRecordStore(PreferencesProvider provider, SharedPreferences sp, SyncPrefsWriter writeSyncRecordToPrefs) {
		this.provider = provider;
		this.preferences = null;
		this.syncPreferences = sp;
		this.recordWriter = writeSyncRecordToPrefs;
	}


	private void commit(SharedPreferences.Editor editor) throws IOException {
		log.fine("committing");
		// commit() is used instead of apply() so that a failed write reaches callers as an
		// IOException.
		if (!editor.commit()) {
			throw new IOException();
		}
	}

	private synchronized SharedPreferences getPreferences() {
		if (preferences == null) {
			preferences = provider.openPreferences();
		}
		return preferences;
	}

	/**
	 * Returns the stored creation time if there is one. Otherwise it stores the given timestamp
	 * and returns it, so the time from the first call stays fixed for all later calls.
	 */
	private Timestamp ensureCreatedTime(Timestamp timestamp) throws IOException {
		SharedPreferences pref = getPreferences();

		Timestamp created = recordWriter.readCreatedTime(pref);

		if (created != null) {
			return created;
		}
		log.fine("CreatedTime: " + timestamp);
		SharedPreferences.Editor e = pref.edit();
		recordWriter.writeCreatedTime(e, timestamp);
		commit(e);
		return timestamp;
	}

	void saveSyncTime(Timestamp timestamp) throws IOException {
		SharedPreferences pref = getPreferences();
		SharedPreferences.Editor e = pref.edit();

		recordWriter.writeTimestamp(pref, e, timestamp);
		recordWriter.writeSyncTime(e, timestamp);

		commit(e);
	}

	void saveRecord(SyncEntry entry) throws IOException {
		SharedPreferences pref = getPreferences();
		SharedPreferences.Editor e = pref.edit();
		recordWriter.writeTimestamp(pref, e, entry.timestamp);
		recordWriter.writeRecord(e, entry);
		commit(e);
	}

	void saveSyncResult(Timestamp timestamp, SyncJobResult result) throws IOException {
		SharedPreferences pref = getPreferences();
		SharedPreferences.Editor e = pref.edit();

		recordWriter.writeTimestamp(pref, e, timestamp);
		recordWriter.writeLastSyncTime(e, timestamp);

		if (result != null) {
			int error = result.getResultCode();
			recordWriter.writeLastSyncError(e, error);

			// The error time is updated only when the result reports at least one error, but the
			// result code is written either way.
			if (result.getErrorCount() > 0) {
				recordWriter.writeErrorTime(e, timestamp);
			}
		}
		commit(e);
	}

	SyncRecord loadSyncState(Timestamp timestamp) throws IOException {
		Timestamp created = ensureCreatedTime(timestamp);
		SyncRecord state = new SyncRecord(created);

		SharedPreferences pref = getPreferences();
		recordWriter.fillSyncRecord(state, pref, syncPreferences);
		return state;
	}

}
