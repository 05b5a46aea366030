package com.sylalor.colornote.sync;

import com.sylalor.colornote.sync.json.JsonCodec;

import java.util.Map;

public class TaggedSyncRecord extends SyncRecord {
  public final String tag;

  public TaggedSyncRecord(String uuid, int revision, Timestamp timestamp, String tag) {
    super(uuid, revision, timestamp);
    this.tag = tag;
  }

  @Override
  public String toString() {
    // Prints the record as JSON as encoded by RecordMapper.
    return new JsonCodec(true).encode(new TokenResponseCodec().encode(this));
  }
}
