/*
 * Reads an optional auth token from one cursor column that holds it as JSON text, decoding the
 * text with JsonCodec and then the map with AuthTokenMapper.
 */
package com.sylalor.colornote.sync;

import android.database.Cursor;

import com.sylalor.colornote.store.CursorReader;
import com.sylalor.colornote.sync.json.JsonCodec;
import com.sylalor.colornote.util.Optional;

import java.util.List;

public class AuthTokenCursorReader extends CursorReader<Optional<ColornoteToken>> {
    private final JsonCodec jsonWriter = new JsonCodec(true);
    private final AuthTokenMapper tokenMapper = new AuthTokenMapper();

    final int columnIndex;

    public AuthTokenCursorReader(int column) {
        this.columnIndex = column;
    }

    /**
     * Adds auth_token to the projection list and keeps the index it returns, so the reader must be
     * built from the same list the query uses.
     */
    public static AuthTokenCursorReader fromColumnNames(List<String> names) {
        int column = CursorReader.addAndGetIndex(names, "auth_token");
        return new AuthTokenCursorReader(column);
    }

    @Override
    public Optional<ColornoteToken> readRow(Cursor cursor) {
        Object string = CursorReader.readMapped(cursor, columnIndex, String.class, jsonWriter);
        // ofNullable turns a null decode result into an empty Optional instead of a null return.
        return Optional.ofNullable(tokenMapper.erasedView().fromRaw(string));
    }

}
