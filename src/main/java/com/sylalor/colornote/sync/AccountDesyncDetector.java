/*
 * Checks whether locally modified notes have stayed unsynced for too long and, if so, sends a
 * desync report and runs a callback. checkAccount opens a readable connection and always closes
 * it. checkDesync loads the active account and the sync record, picks a base time, and returns
 * early at each step where no desync can be shown. Failures while loading the record or the oldest
 * dirty time are sent through Reporter and end the check without throwing.
 */
package com.sylalor.colornote.sync;

import android.database.Cursor;

import com.sylalor.colornote.data.NoteQueries;
import com.sylalor.colornote.data.SyncRecord;
import com.sylalor.colornote.data.SyncRecordControl;
import com.sylalor.colornote.store.api.SyncConnection;
import com.sylalor.colornote.store.api.SyncConnectionFactory;
import com.sylalor.colornote.store.error.ProcessingException;
import com.sylalor.colornote.store.error.SyncConnectionException;
import com.sylalor.colornote.sync.json.JsonCodec;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountDesyncDetector {
    private static final Logger logger = Logger.getLogger("ColorNote.AccountDesyncDetector");

    private final SyncStateFactory accountStore;
    private final DeviceIdProvider tokenProvider;
    private final SyncRecordControl syncRecordControl;
    private final AccountManager accountReader;
    private final SyncConnectionFactory dbSource;
    private final NoteQueries desyncRecords;
    private final DesyncReportMapper serializer;
    private final Reporter reporter;
    private final Runnable callback;

    public AccountDesyncDetector(SyncStateFactory accountStore,
            SyncConnectionFactory dbSource,
            SyncRecordControl syncRecordControl,
            DeviceIdProvider tokenProvider, DesyncReportMapper serializer, Reporter reporter,
            Runnable callback) {
        this.accountReader = new AccountManager();
        this.accountStore = accountStore;
        this.dbSource = dbSource;
        this.syncRecordControl = syncRecordControl;
        this.tokenProvider = tokenProvider;
        this.serializer = serializer;
        this.reporter = reporter;
        this.callback = callback;
        this.desyncRecords = new NoteQueries();
    }

    /**
     * assumedReadingDelay and desyncThreshold are compared against differences of Timestamp.millis
     * values, so both are in milliseconds.
     */
    public void checkAccount(long assumedReadingDelay, long desyncThreshold) throws SyncConnectionException {

        SyncConnection db = dbSource.openReadable();

        try {
            checkDesync(db, assumedReadingDelay, desyncThreshold);
        } finally {
            db.close();
        }
    }

    private void checkDesync(SyncConnection db,
            long assumedReadingDelay, long desyncThreshold) {
        Account account;
        try {
            // A lookup failure is logged and ends the check without sending a report.
            account = accountReader.findActiveAccount(db);
        } catch (ProcessingException ex) {
            logger.log(Level.SEVERE, "", ex);
            return;
        }

        if (account == null) {
            logger.fine("No local account found. Skipping...");
            return;
        }

        Timestamp now = accountStore.createSyncState();

        SyncRecord syncRecord;
        try {
            syncRecord = syncRecordControl.loadSyncRecord();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "SyncRecordControl.getSyncRecord() failed", ex);

            reportException("SyncRecordControl.getSyncRecord()", ex);
            return;
        }

        Timestamp baseTime = syncRecord.getCreatedTime();

        Timestamp lastAuthTime = syncRecord.getLastAuthTime();
        Timestamp lastSyncTime = syncRecord.getLastSyncTime();

        // The base time prefers the last sync, then the last authentication, then the record's
        // creation time; each of the two fallbacks logs a warning.
        if (lastSyncTime != null) {
            baseTime = lastSyncTime;
        } else if (lastAuthTime != null) {
            logger.log(Level.WARNING, "baseTime: lastAuthTime " + lastAuthTime);
            baseTime = lastAuthTime;
        } else {
            logger.log(Level.WARNING, "baseTime: createdTime " + baseTime);
        }

        // Stops when it is too soon after the base time to judge. For example, with a delay of
        // 60000 and a base time 30000 ms before now, the check ends here.
        if ((now.millis - baseTime.millis) < assumedReadingDelay) {
            return;
        }
        Timestamp oldestDirtyModifiedTime;
        try {
            oldestDirtyModifiedTime = readOldestDirtyTime(db);
        } catch (ProcessingException ex) {
            reportException("getOldestDirtyModifiedTime", ex);
            return;
        }

        // Null means no dirty notes exist, so nothing is waiting to sync.
        if (oldestDirtyModifiedTime == null) {
            return;
        }

        // Example: now 10,000,000 and an oldest dirty time of 9,000,000 give 1,000,000 ms, which
        // is reported with a threshold of 600,000.
        long desyncMillis = now.millis - oldestDirtyModifiedTime.millis;
        if (desyncMillis < desyncThreshold) {
            return;
        }

        String deviceId = tokenProvider.getDeviceId();
        ColornoteToken colornoteToken = account.token;
        // tokenExpired holds the isExpired result when a token exists and is null when there is
        // none.
        Boolean tokenExpired = null;
        if (colornoteToken != null) {
            tokenExpired = colornoteToken.isExpired(now.toDate());
        }

        DesyncReport desyncInfo = new DesyncReport(account.id, deviceId,
                tokenExpired, account.clientUuid, account.baseRevision,
                syncRecord, now.millis, desyncMillis, oldestDirtyModifiedTime);

        // reportSafely swallows runtime failures, so the callback runs whether or not the report
        // was sent.
        reportSafely(desyncInfo);
        callback.run();
    }

    /**
     * The query must return a row. Column 0 is nonzero when any dirty note exists, and column 1
     * holds the oldest modification time in milliseconds. An empty result throws
     * ProcessingException, and the cursor is closed on every path.
     */
    private Timestamp readOldestDirtyTime(SyncConnection db)
            throws ProcessingException {

        Cursor tableInfoCursor = db.queryRaw(desyncRecords.oldestDirtyTimeSql, null);
        try {
            if (!tableInfoCursor.moveToFirst()) {
                logger.severe("empty cursor");
                throw new ProcessingException();
            }

            boolean hasDirty = tableInfoCursor.getInt(0) != 0;
            if (!hasDirty) {
                return null;
            }
            long oldestDirtyModified = tableInfoCursor.getLong(1);
            return new Timestamp(oldestDirtyModified);
        } finally {
            tableInfoCursor.close();
        }
    }

    private void reportSafely(DesyncReport desyncInfo) {
        try {
            sendReport(desyncInfo);
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "reportSafely(AccountDesyncReport) failed", e);
        }
    }

    /**
     * Sends an error report with the exception attached; runtime failures while reporting are only
     * logged.
     */
    private void reportException(String message, Exception ex) {
        try {
            ReportBuilder reporter = this.reporter.newReport();
            reporter.error(message);
            reporter.setThrowable(ex);
            reporter.send();
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "reportSafely(Exception) failed", e);
        }
    }

    /**
     * Unlike reportSafely, this is public and unguarded, so encoding or sending failures reach the
     * caller.
     */
    public void sendReport(DesyncReport desyncInfo) {
        Map<String, Object> bundle = serializer.encode(desyncInfo);

        JsonCodec json = new JsonCodec(true);
        String param = json.encode(bundle);
        ReportBuilder reporter = this.reporter.newReport();
        reporter.error("DesyncState");
        reporter.setParam(param);
        reporter.send();
    }
}
