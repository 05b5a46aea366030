/*
 * Serializable map from UUID to encrypted SyncItem plus an integer version; the no-argument
 * constructor starts at version 0 with an empty HashMap.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class SyncRecordMap implements Serializable
{
	final int version;
	final Map<UUID, SyncItem<EncryptedPacket>> records;
	
	SyncRecordMap() {
		this(0, new HashMap<UUID, SyncItem<EncryptedPacket>>());
	}

	/**
	 * Builds a new map and leaves both inputs untouched; versions add, so 3 merged with 2 gives 5,
	 * and where both hold the same UUID the argument's item wins because it is put last.
	 */
	public SyncRecordMap merge(SyncRecordMap cache) {
		int version = this.version + cache.version;
		Map<UUID, SyncItem<EncryptedPacket>> merged = new HashMap<UUID, SyncItem<EncryptedPacket>>();
		merged.putAll(this.records);
		merged.putAll(cache.records);
		return new SyncRecordMap(version, merged);
	}

	SyncRecordMap(int version, Map<UUID, SyncItem<EncryptedPacket>> records) {
		this.version = version; 
		this.records = records;
	}
	
}
