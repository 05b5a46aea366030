package com.sylalor.colornote.sync;

import app.db.convert.MapBasedConverter;
import app.db.convert.TwoWayConverter;

import java.util.Map;

/**
 * Key, status and tag each read and write their own fields in the same flat map, so their key
 * names must not overlap.
 */
public class SyncItemMapper<T> extends MapBasedConverter<SyncItem<T>> {
	
	private final RevisionMapper keyMapper = new RevisionMapper();
	private final StatusMapper statusMapper = new StatusMapper();
	private final NoteRecordAdapter<T> tagMapper;
	
	public SyncItemMapper(TwoWayConverter<?,T> content) {
		this.tagMapper = new NoteRecordAdapter<T>(content);
	}

	@Override
	public void fill(SyncItem<T> record, Map<String, Object> map) {
		keyMapper.fill(record.key, map);
		statusMapper.fill(record.status, map);
		tagMapper.fill(record.tag, map);
	}

	@Override
	public SyncItem<T> decode(Map<String, Object> map)
			throws SyncException2 {
		Key key = keyMapper.decode(map);
		Status status = statusMapper.decode(map);
		Tag<T> tag = tagMapper.decode(map);
		return new SyncItem<T>(key, status, tag);
	}
}
