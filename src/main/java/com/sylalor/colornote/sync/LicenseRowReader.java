/*
 * Reads one text column holding JSON, parses it with JsonCodec and decodes the result into an
 * AccountState through LicenseMapper's erased view.
 */
package com.sylalor.colornote.sync;

import android.database.Cursor;

import com.sylalor.colornote.store.CursorReader;
import com.sylalor.colornote.sync.json.JsonCodec;

public class LicenseRowReader extends CursorReader<AccountState> {
	private final LicenseMapper mapper = new LicenseMapper();
	private final JsonCodec codec = new JsonCodec(true);
	final int column;

	public LicenseRowReader(int column) {
		super();
		this.column = column;
	}

	@Override
	public AccountState readRow(Cursor cursor) throws SyncException2 {
		final Object json = CursorReader.readMapped(cursor, column, String.class, codec);
		try {
			return (AccountState) mapper.erasedView().decode(json);
		} catch (Exception e) {
			throw new SyncException2(e);
		}
	}
}
