/*
 * Converts a SyncEntry to and from a map with the keys timestamp, message and exception; the
 * exception value is encoded by ErrorInfoMapper.
 */
package com.sylalor.colornote.sync;

import app.crash.ErrorInfo;
import app.crash.ErrorInfoMapper;
import app.db.convert.MapBasedConverter;

import java.util.Map;

public class ErrorReportMapper extends MapBasedConverter<SyncEntry> {
  private final MapBasedConverter<ErrorInfo> exceptionMapper = new ErrorInfoMapper();

  @Override
  public void fill(SyncEntry o, Map<String, Object> map) {
    putRaw(map, "timestamp", o.timestamp.millis);
    putRaw(map, "message", o.label);
    putConverted(map, "exception", o.source, exceptionMapper);
  }

  @Override
  public SyncEntry decode(Map<String, Object> apiData) throws SyncException2 {
    // Read as any Number, because a decoded map can hold a small value as Integer rather than
    // Long; longValue turns it back into milliseconds.
    long timestamp = requireTyped(apiData, "timestamp", Number.class).longValue();
    Timestamp when = new Timestamp(timestamp);
    String label = requireTyped(apiData, "message", String.class);

    ErrorInfo source = requireConverted(apiData, "exception", exceptionMapper);
    return new SyncEntry(when, label, source);
  }
}
