/*
 * Wraps a list of log objects in a map under structlogs and unwraps it again; fill puts the
 * holder's own list into the map, not a copy, and decode requires a List there.
 */
package com.sylalor.colornote.sync;

import app.db.convert.MapBasedConverter;

import java.util.List;
import java.util.Map;

public class SyncLogMapper extends MapBasedConverter<ObjectListHolder> {
    public static final SyncLogMapper INSTANCE = new SyncLogMapper();

    @Override
    public void fill(ObjectListHolder log, Map<String, Object> map) {
        map.put("structlogs", log.items);
    }

    @Override
    public ObjectListHolder decode(Map<String, Object> map)
            throws SyncException2 {
        ObjectListHolder holder = new ObjectListHolder();
        holder.items = requireTyped(map, "structlogs", List.class);
        return holder;
    }
}
