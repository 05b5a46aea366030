/*
 * Records sync events and loads the stored sync state, taking a fresh timestamp from the
 * SyncStateFactory for each call and handing it to SyncRecordStore. The add methods catch
 * IOException and RuntimeException instead of passing them on. An IOException is logged as a
 * warning and then reported, and a RuntimeException is only reported. loadSyncRecord is the one
 * method that lets an IOException reach its caller.
 */
package com.sylalor.colornote.data;

import com.sylalor.colornote.sync.SyncEntry;
import com.sylalor.colornote.sync.Timestamp;
import com.sylalor.colornote.sync.SyncStateFactory;
import com.sylalor.colornote.sync.auth.SyncJobResult;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;
import app.crash.ErrorInfo;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncRecordControl {

    private static final Logger LOG = Logger.getLogger("ColorNote.SyncRecordControl");

    private final SyncStateFactory clock;
    private final SyncRecordStore recordStore;
    private final Reporter reporter;

    public SyncRecordControl(SyncStateFactory clock,
                             SyncRecordStore recordStore, Reporter reporter) {
        this.clock = clock;
        this.recordStore = recordStore;
        this.reporter = reporter;
    }

    /**
     * Builds and sends an error report carrying the throwable. Any Exception raised while
     * reporting is logged at SEVERE and not rethrown, so a failing reporter cannot break the add
     * methods that call this from their catch blocks.
     */
    private void reportSafely(String message, Throwable e) {
        try {
            ReportBuilder r = reporter.newReport();
            r.error(message);
            r.setThrowable(e);
            r.send();
        } catch (Exception ix) {
            LOG.log(Level.SEVERE, "reportSafely() failed", ix);
        }
    }

    public void addAuthRecord() {
        try {
            Timestamp timestamp = clock.createSyncState();
            // Only the timestamp is stored here, through saveSyncTime, with no result attached.
            recordStore.saveSyncTime(timestamp);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "can't save auth record", e);
            reportSafely("SyncRecordControl.addAuthRecord() IOE", e);

        } catch (RuntimeException e) {
            // A RuntimeException is sent to the reporter but not written to the local log.
            reportSafely("SyncRecordControl.addAuthRecord() RTE", e);
        }
    }

    public void addSyncRecord(SyncJobResult result) {
        try {
            Timestamp timestamp = clock.createSyncState();
            recordStore.saveSyncResult(timestamp, result);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "can't save SyncRecord(SyncJobResult)", e);
            reportSafely("SyncRecordControl.addSyncRecord(SyncJobResult) IOE", e);

        } catch (RuntimeException e) {
            reportSafely("SyncRecordControl.addSyncRecord(SyncJobResult) RTE", e);
        }
    }

    /**
     * Turns the throwable into ErrorInfo, bundles it with the message and a fresh timestamp in a
     * SyncEntry, and stores that entry with saveRecord.
     */
    public void addSyncRecord(Throwable e, String message) {
        try {
            Timestamp timestamp = clock.createSyncState();
            ErrorInfo info = ErrorInfo.fromThrowable(e);
            SyncEntry error = new SyncEntry(timestamp, message, info);
            recordStore.saveRecord(error);
        } catch (IOException io) {
            LOG.log(Level.WARNING, "can't save SyncRecord(SyncError)", io);
            reportSafely("SyncRecordControl.addSyncRecord(SyncError) IOE", io);

        } catch (RuntimeException io) {
            reportSafely("SyncRecordControl.addSyncRecord(SyncError) RTE", io);
        }
    }

    public SyncRecord loadSyncRecord() throws IOException {
        // The current timestamp goes to loadSyncState along with the load request.
        Timestamp timestamp = clock.createSyncState();
        return recordStore.loadSyncState(timestamp);
    }
}
