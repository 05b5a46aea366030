/*
 * Maps a Key to a map, with the uuid encoded through UuidCodec and the revision stored as is.
 * Decoding requires both, and the revision may be any Number, so an Integer 7 becomes 7L.
 */
package com.sylalor.colornote.sync;

import app.db.codec.UuidCodec;
import app.db.convert.MapBasedConverter;

import java.util.Map;
import java.util.UUID;

public class RevisionMapper extends MapBasedConverter<Key> {
	private final UuidCodec uuidCodec = UuidCodec.instance;

	@Override
	public void fill(Key data, Map<String, Object> out) {
		putConverted(out, "uuid", data.uuid, uuidCodec);
		putRaw(out, "revision", data.revision);
	}

	@Override
	public Key decode(Map<String, Object> map) throws SyncException2 {
		final UUID uuid = requireConverted(map, "uuid", uuidCodec);
		final long revision = requireTyped(map, "revision", Number.class).longValue();
		return new Key(uuid, revision);
	}
}
