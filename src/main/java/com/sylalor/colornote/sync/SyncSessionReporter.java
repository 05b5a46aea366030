/*
 * Tracks sync progress in AuthStorage and reports a log left in storage. begin sends any stored
 * log as an error report tagged with the current motive, then clears the log and state and sets
 * state 1; close sets state 2; writeLog stores a log for a later begin to find.
 */
package com.sylalor.colornote.sync;

import android.content.Context;

import com.sylalor.colornote.data.AuthStorage;
import com.sylalor.colornote.sync.json.JsonCodec;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

import java.util.Map;

public class SyncSessionReporter implements SyncSession {

	private final Context context;
	private final String motive;
	private final Reporter reporter;

	public SyncSessionReporter(Context context, Reporter reporter, String motive) {
		this.context = context;
		this.reporter = reporter;
		this.motive = motive;
	}

	@Override
	public void begin() {
		// If the previous sync left a log, report it first.
        if (AuthStorage.hasSyncLog(context)) {
            // A null read is skipped without a report, yet the clearing below still runs.
            ObjectListHolder log = AuthStorage.readSyncLog(context);
            if (log != null) {
                Map<String,Object> map = SyncLogMapper.INSTANCE.encode(log);
                // The motive is added to the encoded map, so the JSON report carries the
                // structlogs list plus CurrentSyncMotive.
                map.put("CurrentSyncMotive", motive);
                String json = new JsonCodec(true).encode(map);

                // send the report
                ReportBuilder builder = reporter.newBuilder();
                builder.error("##LastSync Problem");
                builder.setParam(json);
                builder.send();
            }
        }

        // after that, clear log and sync state
		AuthStorage.clearSyncLog(context);
		// Clearing runs whether or not a log existed or a report was sent.
		AuthStorage.clearSyncState(context);
		// State is cleared and then set to 1; only close changes it to 2, so a stored 1 means
		// begin ran without a later close.
		AuthStorage.setSyncState(context, 1);
	}

	@Override
	public void close() {
		AuthStorage.setSyncState(context, 2);
	}

	@Override
	public void writeLog(ObjectListHolder log) {
		AuthStorage.writeSyncLog(context, log);
	}

}
