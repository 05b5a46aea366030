/*
 * Converts a DesyncReport to and from a string-keyed map. fill writes each field under a fixed key
 * and passes nested values through UuidCodec, the injected SyncRecordMapper and TimestampMapper.
 * decode reads the same keys back and rebuilds the report through its constructor, so every key
 * name must match in both methods. Fields read with the require helpers are treated as errors when
 * absent, while those read with the get helpers come back null.
 */
package com.sylalor.colornote.sync;

import app.db.codec.UuidCodec;
import app.db.convert.MapBasedConverter;
import com.sylalor.colornote.data.SyncRecord;
import com.sylalor.colornote.data.SyncRecordMapper;

import java.util.Map;
import java.util.UUID;

/**
 * Maps a desync report; the sync record is converted with the mapper passed in, so callers choose
 * its format.
 */
public class DesyncReportMapper extends MapBasedConverter<DesyncReport> {
	
	/**
	 * Used for the nested syncRecord entry in both directions, so the format written by fill is
	 * the one decode expects.
	 */
	private final SyncRecordMapper database;
	
	public DesyncReportMapper(SyncRecordMapper database) {
		this.database = database;
	}

	@Override
	public void fill(DesyncReport report, Map<String, Object> map) {
		putRaw(map, "accountId", report.accountId);
		putRaw(map, "deviceId", report.deviceId);
		putRaw(map, "tokenExpired", report.tokenExpired);
		putConverted(map, "clientUUID", report.clientUuid, UuidCodec.instance);
		putRaw(map, "baseRevision", report.baseRevision);
		putConverted(map, "syncRecord", report.syncRecord, database);
		// currentTime holds desyncMillis and desyncTime holds localTime; decode reads them back
		// with the same pairing.
		putRaw(map, "currentTime", report.desyncMillis);
		putRaw(map, "desyncTime", report.localTime);
		putConverted(map, "oldestDirtyTime", report.oldestDirtyTime, TimestampMapper.INSTANCE);
	}

	@Override
	public DesyncReport decode(Map<String, Object> map)
			throws SyncException2 {
        // Any Number is accepted and narrowed to long, so a value decoded from JSON as an Integer
        // or Double still loads.
        long accountId = requireTyped(map, "accountId", Number.class).longValue();
        String deviceId = requireTyped(map, "deviceId", String.class);
        // tokenExpired and clientUUID are optional and may decode as null.
        Boolean tokenExpired = getTyped(map, "tokenExpired", Boolean.class);
        UUID clientUuid = getConverted(map, "clientUUID", UuidCodec.instance);
        // baseRevision is read with requireTyped, so unlike tokenExpired a missing value is not
        // turned into a default.
        long baseRevision = requireTyped(map, "baseRevision", Number.class).longValue();
        SyncRecord syncRecord = requireConverted(map, "syncRecord", database);
        long desyncMillis = requireTyped(map, "currentTime", Number.class).longValue();
        long localTime = requireTyped(map, "desyncTime", Number.class).longValue();
        // Optional: a report written without oldestDirtyTime still decodes, and this value is then
        // null.
        Timestamp oldestDirtyTime = getConverted(map, "oldestDirtyTime", TimestampMapper.INSTANCE);
        return new DesyncReport(accountId, deviceId, tokenExpired, clientUuid, baseRevision, syncRecord, desyncMillis, localTime, oldestDirtyTime);
	}

}
