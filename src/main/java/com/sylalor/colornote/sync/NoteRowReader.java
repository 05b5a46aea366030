/*
 * Reads a note body from a cursor. fromColumnNames appends title, note, encrypted and
 * modified_date to the shared column list in that order and records their indices, so the query
 * built from that list must select them in the same order.
 */
package com.sylalor.colornote.sync;

import android.database.Cursor;

import com.sylalor.colornote.store.CursorReader;

import java.util.List;

public class NoteRowReader extends CursorReader<NoteBody<String>> {
	private final int titleColumn;
	private final int noteColumn;
	private final int encryptedColumn;
	private final int modifiedColumn;

	public NoteRowReader(int titleColumn, int noteColumn, int encryptedColumn, int modifiedColumn) {
		super();
		this.titleColumn = titleColumn;
		this.noteColumn = noteColumn;
		this.encryptedColumn = encryptedColumn;
		this.modifiedColumn = modifiedColumn;
	}

	public static NoteRowReader fromColumnNames(List<String> columnNames) {
		final int titleColumn = addAndGetIndex(columnNames, "title");
		final int noteColumn = addAndGetIndex(columnNames, "note");
		final int encryptedColumn = addAndGetIndex(columnNames, "encrypted");
		final int modifiedColumn = addAndGetIndex(columnNames, "modified_date");
		return new NoteRowReader(titleColumn, noteColumn, encryptedColumn, modifiedColumn);
	}

	@Override
	public NoteBody<String> readRow(Cursor cursor) throws SyncException2 {
		final String title = readValue(cursor, titleColumn, String.class);
		final String note = readValue(cursor, noteColumn, String.class);
		final Integer encrypted = readValue(cursor, encryptedColumn, Integer.class);
		final Timestamp modifiedDate = CursorReader.readMapped(cursor, modifiedColumn,
				Long.class, Timestamp.CONVERTER);
		return new NoteBody<String>(title, note, encrypted, modifiedDate);
	}
}
