/*
 * Prepares local notes for upload and applies the upload outcome. markDirty assigns missing UUIDs
 * and then, in one transaction, marks up to maxCount selected ids, minus excluded ones.
 * exportStages reads the rows returned by the staged query into CheckinItems kept in ascending id
 * order. commitAll runs a StageCommitter over every upload result in one transaction. mergeCounts
 * folds those per-note results into totals and caller-supplied sets, and clearStages runs the
 * merge-staged update.
 */
package com.sylalor.colornote.sync;

import android.database.Cursor;

import com.sylalor.colornote.data.NoteQueries;
import com.sylalor.colornote.data.NoteUuidAssigner;
import com.sylalor.colornote.store.error.ProcessingException;
import com.sylalor.colornote.store.api.NoteItem;
import com.sylalor.colornote.store.api.SyncConnection;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommitStage {
	private static final Logger LOGGER = Logger.getLogger("ColorNote.CommitStageNG");

	private final Reporter reporter;
	private final Runnable onChanged;
	/**
	 * Filled by NoteCursorMapper.fromColumnNames in the next initializer and then used to build
	 * the staged-rows query, so its order matches the mapper's indices.
	 */
	private final List<String> columns = new ArrayList<String>();
	private final NoteCursorMapper cursorMapper = NoteCursorMapper
			.fromColumnNames(columns);
	private final NoteQueries queries = new NoteQueries();
	private final NoteUuidAssigner uuidAssigner = new NoteUuidAssigner();

	CommitStage(Reporter reporter, Runnable changeListener) {
		super();
		this.reporter = reporter;
		this.onChanged = changeListener;
	}

	/**
	 * Reads the first column of at most batchSize rows, then removes the excluded ids, so the list
	 * can be shorter than batchSize. For example, a batch size of 10 with 3 excluded ids among the
	 * rows gives 7 ids. A failed cursor move raises ProcessingException.
	 */
	private List<Long> selectIdsToCommit(SyncConnection db, int batchSize, Set<Long> notes)
			throws ProcessingException {
		final String sql = queries.selectLimitedSql(batchSize);
		final List<Long> result = new ArrayList<Long>();
		final Cursor cursor = db.queryRaw(sql, null);
		try {
			final int readCount = Math.min(cursor.getCount(), batchSize);
			for (int i = 0; i < readCount; i += 1) {
				if (cursor.moveToPosition(i)) {
					result.add(cursor.getLong(0));
				} else {
					throw new ProcessingException();
				}
			}
		} finally {
			cursor.close();
		}
		result.removeAll(notes);
		return result;
	}

	/**
	 * Rows the mapper cannot read are reported and skipped rather than failing the export. The
	 * TreeMap keeps the result sorted by note id.
	 */
	Map<Long, CheckinItem<String>> exportStages(SyncConnection db) throws ProcessingException {
		final Map<Long, CheckinItem<String>> result = new TreeMap<Long, CheckinItem<String>>();
		final String sql = queries.selectStagedSql(columns);
		final Cursor cursor = db.queryRaw(sql, new String[] {});
		try {
			for (int i = 0; i < cursor.getCount(); i += 1) {
				cursor.moveToPosition(i);
				CheckinItem<String> record;
				try {
					record = cursorMapper.readRow(cursor);
				} catch (SyncException2 e) {
					ReportBuilder b = reporter.newBuilder();
					b.setName("CommitStage.export()");
					b.setThrowable(e);
					b.send();
					continue;
				}
				result.put(record.id, record);
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * The three collection arguments are outputs. A note that is flagged and also has a bad count
	 * lands in both id sets, and conflict items with the same uuid replace earlier ones.
	 */
	SyncResultStatistics mergeCounts(Map<Long, StageResult> results, Set<Long> checkins,
			Set<Long> notCheckins, Map<UUID, SyncItem<EncryptedPacket>> conflicts) {
		final SyncResultStatistics counts = new SyncResultStatistics();
		for (Map.Entry<Long, StageResult> entry : results.entrySet()) {
			final Long key = entry.getKey();
			final StageResult value = entry.getValue();

			if (value.flagged) {
				checkins.add(key);
			}
			if (value.badCount > 0) {
				notCheckins.add(key);
			}
			if (value.item != null) {
				conflicts.put(value.item.key.uuid, value.item);
			}

			counts.checkinCount += value.checkinCount;
			counts.conflictCount += value.conflictCount;
			counts.badCount += value.badCount;
		}
		return counts;
	}

	/**
	 * Every commit shares one transaction, so an exception from any commit leaves it unmarked and
	 * propagates, and no per-note results are returned.
	 */
	Map<Long, StageResult> commitAll(NoteItem db,
			Map<Long, NoteCheckinResult<SyncRecordHolder>> results) throws ProcessingException {
		final Map<Long, StageResult> resultCounts = new HashMap<Long, StageResult>();
		db.beginTransaction();
		try {
			StageCommitter committer = new StageCommitter(reporter, db, onChanged);
			for (Map.Entry<Long, NoteCheckinResult<SyncRecordHolder>> result : results.entrySet()) {
				final StageResult resultCount = committer.commit(result);
				resultCounts.put(result.getKey(), resultCount);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return resultCounts;
	}

	/**
	 * UUIDs are assigned before the transaction opens. If the update count differs from the number
	 * of selected ids (for example 6 rows for 7 ids), CommitException leaves the transaction
	 * unmarked.
	 */
	void markDirty(NoteItem db, int maxCount, Set<Long> excludeIds)
			throws ProcessingException, StageCommitter.CommitException {
		final int generated = uuidAssigner.assignUuids(db);
		if (generated > 0) {
			LOGGER.log(Level.INFO, "generated Note UUIDs: {0}", generated);
		}
		db.beginTransaction();
		try {
			final List<Long> ids = selectIdsToCommit(db, maxCount, excludeIds);
			final String sql = queries.markDirtyByIdsSql(ids);
			final long updateCount = db.updateRaw(sql, new Object[] {});
			if (updateCount != ids.size()) {
				throw new StageCommitter.CommitException();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Runs without its own transaction, and the update count is ignored.
	 */
	void clearStages(NoteItem db) throws ProcessingException {
		db.updateRaw(queries.mergeStagedSql, new Object[] {});
	}
}
