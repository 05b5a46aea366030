package com.sylalor.colornote.sync;

import android.database.Cursor;

import com.sylalor.colornote.store.CursorReader;

import java.util.List;

/**
 * Reads a note's title, body, encrypted flag and modified time from a cursor.
 */
public class NoteRowReader extends CursorReader<Tag<String>> {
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

	/**
	 * Column indexes are looked up once, by name, in the given list. Each later read then uses
	 * those fixed positions.
	 */
	public static NoteRowReader fromColumnNames(List<String> columnNames) {
		final int titleColumn = columnIndex(columnNames, "title");
		final int noteColumn = columnIndex(columnNames, "note");
		final int encryptedColumn = columnIndex(columnNames, "encrypted");
		final int modifiedColumn = columnIndex(columnNames, "modified_date");
		return new NoteRowReader(titleColumn, noteColumn, encryptedColumn, modifiedColumn);
	}

	/**
	 * Values are read with get rather than a required read. The modified date is converted from a
	 * Long epoch value into a Timestamp.
	 */
	@Override
	public Tag<String> read(Cursor cursor) throws SyncException2 {
		final String title = get(cursor, titleColumn, String.class);
		final String note = get(cursor, noteColumn, String.class);
		final Integer encrypted = get(cursor, encryptedColumn, Integer.class);
		final Timestamp modifiedDate = CursorReader.getConverted(cursor, modifiedColumn,
				Long.class, Timestamp.converter);
		return new Tag<String>(title, note, encrypted, modifiedDate);
	}
}
