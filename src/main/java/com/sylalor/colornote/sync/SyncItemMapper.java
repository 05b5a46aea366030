/*
 * Flattens a SyncItem into one map by letting three mappers write their keys side by side:
 * revision keys, status keys and the note body encoded through the supplied content converter.
 * decode reads the same map once per mapper, so their key sets must not collide. pairConverter
 * adds a variant for check-in elements that also carries a local row id under id.
 */
package com.sylalor.colornote.sync;

import app.db.convert.Converter;
import app.db.convert.MapBasedConverter;
import app.db.convert.TwoWayConverter;

import java.util.Map;

public class SyncItemMapper<T> extends MapBasedConverter<SyncItem<T>> {
	
	private final RevisionMapper keyMapper = new RevisionMapper();
	private final StatusMapper statusMapper = new StatusMapper();
	private final NoteRecordAdapter<T> tagMapper;
	
	public SyncItemMapper(TwoWayConverter<?,T> content) {
		this.tagMapper = new NoteRecordAdapter<T>(content);
	}

	@Override
	public void fill(SyncItem<T> record, Map<String, Object> map) {
		// If two mappers ever wrote the same key, the later fill would win, since all three share
		// one map.
		keyMapper.fill(record.key, map);
		statusMapper.fill(record.status, map);
		tagMapper.fill(record.data, map);
	}

	@Override
	public SyncItem<T> decode(Map<String, Object> map)
			throws SyncException2 {
		Key key = keyMapper.decode(map);
		Status status = statusMapper.decode(map);
		NoteBody<T> tag = tagMapper.decode(map);
		return new SyncItem<T>(key, status, tag);
	}

	/**
	 * A check-in element: the local row id under "id" beside the item's own keys; a record without
	 * content has no title, content, locked or modified keys.
	 */
	public Converter<Map<String, Object>, TaggedPair<Long, CheckinItem<T>>> pairConverter() {
		return new MapBasedConverter<TaggedPair<Long, CheckinItem<T>>>() {
			@Override
			public void fill(TaggedPair<Long, CheckinItem<T>> pair, Map<String, Object> map) {
				// On decode the single id value fills both the pair's first element and the
				// CheckinItem's own id.
				putRaw(map, "id", pair.first);
				keyMapper.fill(pair.second.properties, map);
				statusMapper.fill(pair.second.attributes, map);
				if (pair.second.content != null) {
					tagMapper.fill(pair.second.content, map);
				}
			}

			@Override
			public TaggedPair<Long, CheckinItem<T>> decode(Map<String, Object> map) throws SyncException2 {
				long id = requireTyped(map, "id", Number.class).longValue();
				// tagMapper.decode runs even when the map has no content keys, so what
				// NoteRecordAdapter returns for a missing body becomes the record's content.
				CheckinItem<T> record = new CheckinItem<T>(id, keyMapper.decode(map),
						statusMapper.decode(map), tagMapper.decode(map));
				return new TaggedPair<Long, CheckinItem<T>>(id, record);
			}
		};
	}
}
