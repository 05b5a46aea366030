/*
 * Serializes a DeviceState into one ContentValues column as JSON, by way of DeviceStateMapper and
 * JsonCodec; forFbAccess picks the fb_access column.
 */
package com.sylalor.colornote.sync;

import android.content.ContentValues;

import com.sylalor.colornote.store.ValuesWriter;
import com.sylalor.colornote.sync.json.JsonCodec;

import java.util.Map;

public class FbAccessWriter implements ValuesWriter<DeviceState> {

    private final DeviceStateMapper mapper = new DeviceStateMapper();
    private final JsonCodec jsonWriter = new JsonCodec(true);
    private final String columnName;
    public FbAccessWriter(String columnName) {
        this.columnName = columnName;
    }

    public static FbAccessWriter forFbAccess() {
        return new FbAccessWriter("fb_access");
    }

    @Override
    public void writeValues(ContentValues values, DeviceState value) {
        Map<String,Object> map = mapper.encode(value);
        String string = jsonWriter.encode(map);
        values.put(columnName, string);
    }
}
