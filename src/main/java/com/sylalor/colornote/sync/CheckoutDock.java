/*
 * Writes notes received from the server into the local notes table. checkoutAll walks
 * revision-tagged batches, and checkoutGroup handles each batch in its own transaction. For each
 * item, checkoutGroup decrypts it and then inserts it or updates the existing row found by uuid.
 * Items that fail to decrypt are collected in an error map, and their local row is passed through
 * the dirty-marking query. The listener gets each batch's revision inside that batch's
 * transaction, and maxRevision only once every batch has finished. A staged local note or a failed
 * single-row update stops the run and returns the partial result.
 */
package com.sylalor.colornote.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import app.db.codec.UuidCodec;
import com.sylalor.colornote.data.NoteQueries;
import com.sylalor.colornote.store.CursorReader;
import com.sylalor.colornote.store.error.ProcessingException;
import com.sylalor.colornote.store.api.NoteItem;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

class CheckoutDock {
	private static final Logger LOGGER = Logger.getLogger("ColorNote.CheckoutDock");

	private final Reporter reporter;
	private final EncryptedPacketCodec packetCodec;
	private final RevisionListener revisionListener;
	private final NoteQueries queries = new NoteQueries();
	/**
	 * Filled by NoteRowReader.fromColumnNames while the next field initializes, so findNote
	 * selects columns in the same order as the reader's indices; it must be declared before
	 * noteRowReader.
	 */
	private final List<String> columns = new ArrayList<String>();
	private final NoteRowReader noteRowReader = NoteRowReader.fromColumnNames(columns);
	private final SyncRecordValuesWriter recordValuesWriter = SyncRecordValuesWriter
			.createDefault();
	private final NoteContentValuesMapper contentValuesMapper = NoteContentValuesMapper.create();
	private final NoteValuesMapper valuesMapper = NoteValuesMapper.create();
	private final SyncStateWriter stateWriter = SyncStateWriter.createDefault();
	private final SyncItemDecrypter itemDecrypter;

	/**
	 * Thrown when an update touches a row count other than exactly one.
	 */
	static class ConflictException extends Exception {
		private static final long serialVersionUID = -8233425346701718586L;
	}

	/**
	 * Thrown when the matching local row has a nonzero staged state, which aborts the current
	 * batch.
	 */
	static class NoteInStageException extends Exception {
		private static final long serialVersionUID = 2354495102041950077L;
	}

	/**
	 * One local row as read by NoteRowReader: its _id, its key (uuid and revision) and its sync
	 * state.
	 */
	static class NoteRecord {
		final long id;
		final Key key;
		final SyncState state;

		NoteRecord(long id, Key key, SyncState state) {
			this.id = id;
			this.key = key;
			this.state = state;
		}
	}

	CheckoutDock(Reporter reporter, RevisionListener revisionListener, KeyPair keyPair) {
		super();
		this.reporter = reporter;
		this.packetCodec = new EncryptedPacketCodec(keyPair);
		this.revisionListener = revisionListener;

		this.itemDecrypter = new SyncItemDecrypter(new NoteBodyDecrypter(
				new DecryptPacketConverter(packetCodec)));
	}

	/**
	 * Writes key, status and body columns plus a SyncState(0, 0). A result of -1 from insert is
	 * treated as failure, so a returned id is never negative.
	 */
	private long insertNote(NoteItem db, SyncItem<String> item) throws ProcessingException {
		final ContentValues values = new ContentValues();
		recordValuesWriter.writeValues(values, item.key);
		contentValuesMapper.writeValues(values, item.status);
		valuesMapper.writeValues(values, item.data);
		stateWriter.writeValues(values, new SyncState(0, 0));
		try {
			final long result = db.insert("notes", null, values);
			if (result == -1) {
				throw new ProcessingException();
			}
			return result;
		} catch (SQLException e) {
			throw new ProcessingException(e);
		}
	}

	/**
	 * Matches by uuid rather than _id and is used when the local row could not be read. Zero
	 * updated rows, as when no row has that uuid, raise ConflictException.
	 */
	void updateNote(NoteItem db, SyncItem<String> item) throws ConflictException,
			ProcessingException {
		final ContentValues values = new ContentValues();
		recordValuesWriter.writeValues(values, item.key);
		contentValuesMapper.writeValues(values, item.status);
		valuesMapper.writeValues(values, item.data);
		stateWriter.writeValues(values, new SyncState(0, 0));

		final String where = queries.equalsParam("uuid");
		final String[] whereArgs = new String[] { UuidCodec.instance.encode(item.key.uuid) };
		final int updateCount;
		try {
			updateCount = db.update("notes", values, where, whereArgs);
		} catch (SQLException e) {
			throw new ProcessingException(e);
		}
		if (updateCount != 1) {
			throw new ConflictException();
		}
	}

	/**
	 * Returns null when no row matches. A row the reader cannot parse raises SyncException2, and
	 * the cursor is closed in every case.
	 */
	NoteRecord findNote(NoteItem db, UUID uuid) throws SyncException2, ProcessingException {
		final Cursor cursor = db.queryRaw(queries.selectByUuidSql(columns),
				new String[] { UuidCodec.instance.encode(uuid) });
		try {
			if (cursor.getCount() < 1) {
				return null;
			}
			if (!cursor.moveToFirst()) {
				throw new ProcessingException();
			}
			return noteRowReader.readRow(cursor);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Runs markDirtyByUuidSql with the item's encoded uuid as the only parameter.
	 */
	void markDeleted(NoteItem db, SyncItem<EncryptedPacket> item) throws ProcessingException {
		final Object[] params = new Object[] { UuidCodec.instance.encode(item.key.uuid) };
		final String sql = queries.markDirtyByUuidSql;
		try {
			db.execSQL(sql, params);
		} catch (SQLException e) {
			throw new ProcessingException(e);
		}
	}

	/**
	 * Merges the SyncRecordMap from each batch in order. On a staged note or a conflict it reports
	 * the problem and returns only the earlier batches' records, and it skips both the later
	 * batches and onRevision(maxRevision). For example, with batches A, B and C, a conflict in B
	 * returns A's records and C is never read. A ProcessingException propagates.
	 */
	SyncRecordMap checkoutAll(NoteItem db, long maxRevision,
			List<TaggedPair<Long, List<SyncItem<EncryptedPacket>>>> batches)
			throws ProcessingException {
		SyncRecordMap result = new SyncRecordMap();
		for (TaggedPair<Long, List<SyncItem<EncryptedPacket>>> pair : batches) {
			try {
				final SyncRecordMap records = checkoutGroup(db, pair);
				result = result.merge(records);
			} catch (NoteInStageException e) {
				ReportBuilder b = reporter.newBuilder();
				b.warning("CheckoutDock NoteInStage");
				b.setThrowable(e);
				b.send();
				return result;
			} catch (ConflictException e) {
				ReportBuilder b = reporter.newBuilder();
				b.info("CheckoutDock Abnormal Database update");
				b.setThrowable(e);
				b.send();
				return result;
			}
		}
		revisionListener.onRevision(maxRevision);
		return result;
	}

	/**
	 * A single outer transaction wraps the per-note transactions opened by checkoutNote. Items
	 * that fail decryption still count, so 3 items with 1 failure give a count of 3 and one
	 * errorMap entry. onRevision runs before setTransactionSuccessful, so if the listener throws,
	 * the batch is never marked successful.
	 */
	SyncRecordMap checkoutGroup(NoteItem db, TaggedPair<Long, List<SyncItem<EncryptedPacket>>> pair)
			throws ProcessingException, ConflictException, NoteInStageException {
		final Map<UUID, SyncItem<EncryptedPacket>> errorMap = new HashMap<UUID, SyncItem<EncryptedPacket>>();
		final long revision = pair.first;
		final List<SyncItem<EncryptedPacket>> items = pair.second;

		db.beginTransaction();
		try {
			int checkedOutCount = 0;
			for (SyncItem<EncryptedPacket> packetItem : items) {
				SyncItem<String> clearItem;
				try {
					clearItem = itemDecrypter.convert(packetItem);
				} catch (CryptoException e) {
					errorMap.put(packetItem.key.uuid, packetItem);
					markDeleted(db, packetItem);
					checkedOutCount += 1;
					continue;
				}
				checkoutNote(db, clearItem);
				checkedOutCount += 1;
			}
			revisionListener.onRevision(revision);
			db.setTransactionSuccessful();
			LOGGER.log(Level.FINE, "Checkout: revision={0} count={1}", new Object[] { revision,
					checkedOutCount });
			return new SyncRecordMap(checkedOutCount, errorMap);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * If the local row exists but cannot be read, it reports the problem, overwrites the row by
	 * uuid and returns 0. Otherwise it updates or inserts. Skipped updates return 0, so the
	 * transaction is still marked successful.
	 */
	long checkoutNote(NoteItem db, SyncItem<String> item) throws ProcessingException,
			ConflictException, NoteInStageException {
		db.beginTransaction();
		try {
			NoteRecord note;
			try {
				note = findNote(db, item.key.uuid);
			} catch (SyncException2 e) {
				ReportBuilder b = reporter.newBuilder();
				b.warning("CheckoutDock Malformed State/Index");
				b.setThrowable(e);
				b.send();

				updateNote(db, item);
				db.setTransactionSuccessful();
				return 0;
			}
			final long checkedOutId;
			if (note != null) {
				checkedOutId = updateExisting(db, note, item);
			} else {
				checkedOutId = insertNote(db, item);
			}
			if (checkedOutId >= 0) {
				db.setTransactionSuccessful();
			}
			return checkedOutId;
		} catch (SQLException e) {
			throw new ProcessingException(e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * A staged row aborts the batch. A dirty row keeps the local edit. An incoming revision lower
	 * than the local one is ignored: with a local revision of 5, an incoming 4 is skipped while 5
	 * or 6 overwrite. Sync state columns are not written here, so the row keeps its existing
	 * state.
	 */
	long updateExisting(NoteItem db, NoteRecord note, SyncItem<String> item)
			throws ConflictException, NoteInStageException, ProcessingException {
		if (note.state.staged != 0) {
			throw new NoteInStageException();
		}
		if (note.state.dirty != 0) {
			// local write operation has a priority
			return 0;
		}
		if (item.key.revision < note.key.revision) {
			return 0;
		}
		final ContentValues values = new ContentValues();
		recordValuesWriter.writeValues(values, item.key);
		contentValuesMapper.writeValues(values, item.status);
		valuesMapper.writeValues(values, item.data);

		// The id is embedded in the clause itself, which is why the argument array is empty.
		final String where = queries.equalsValue("_id", note.id);
		final String[] whereArgs = new String[] {};
		final int updateCount;
		try {
			updateCount = db.update("notes", values, where, whereArgs);
		} catch (SQLException e) {
			throw new ProcessingException(e);
		}
		if (updateCount != 1) {
			throw new ConflictException();
		}
		return note.id;
	}

	/**
	 * Registers _id in the shared column list first, then the key reader's and state reader's
	 * columns, and reads them back by the indices it recorded.
	 */
	static class NoteRowReader extends CursorReader<NoteRecord> {
		private final int idColumn;
		private final SyncRecordCursorReader keyReader;
		private final SyncStateReader stateReader;

		NoteRowReader(int idColumn, SyncRecordCursorReader keyReader, SyncStateReader stateReader) {
			super();
			this.idColumn = idColumn;
			this.keyReader = keyReader;
			this.stateReader = stateReader;
		}

		static NoteRowReader fromColumnNames(List<String> columnNames) {
			final int idColumn = addAndGetIndex(columnNames, "_id");
			final SyncRecordCursorReader keyReader = SyncRecordCursorReader
					.fromColumnNames(columnNames);
			final SyncStateReader stateReader = SyncStateReader.fromColumns(columnNames);
			return new NoteRowReader(idColumn, keyReader, stateReader);
		}

		@Override
		public NoteRecord readRow(Cursor cursor) throws SyncException2 {
			final long id = cursor.getLong(idColumn);
			final Key key = keyReader.readRow(cursor);
			final SyncState state = stateReader.readRow(cursor);
			return new NoteRecord(id, key, state);
		}
	}
}
