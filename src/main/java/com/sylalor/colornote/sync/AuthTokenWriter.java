/*
 * Stores an optional auth token in one ContentValues column as JSON text, the inverse of
 * AuthTokenCursorReader; an empty Optional writes NULL.
 */
package com.sylalor.colornote.sync;

import android.content.ContentValues;

import com.sylalor.colornote.store.ValuesWriter;
import com.sylalor.colornote.sync.json.JsonCodec;
import com.sylalor.colornote.util.Optional;

import java.util.Map;

public class AuthTokenWriter implements ValuesWriter<Optional<ColornoteToken>> {

    private final AuthTokenMapper mapper = new AuthTokenMapper();
    private final JsonCodec jsonWriter = new JsonCodec(true);
    private final String columnName;

    public AuthTokenWriter(String columnName) {
        this.columnName = columnName;
    }

    /**
     * Targets auth_token, the same column name that AuthTokenCursorReader.fromColumnNames
     * registers.
     */
    public static AuthTokenWriter forAuthToken() {
        return new AuthTokenWriter("auth_token");
    }

    @Override
    public void writeValues(ContentValues values, Optional<ColornoteToken> optional) {
        // Encoding goes token, then map by way of the mapper, then a JSON string by way of
        // JsonCodec; the empty case uses putNull so an update overwrites a stored token instead of
        // leaving it.
        ColornoteToken value = optional.isPresent() ? optional.get() : null;
        if (value == null) {
            values.putNull(columnName);
            return;
        }
        Map<String,Object> map = mapper.encode(value);
        String string = jsonWriter.encode(map);
        values.put(columnName, string);
    }
}
