/*
 * Writes a NoteBody into ContentValues under configurable column names. create uses the same four
 * names that NoteRowReader reads, so a body written here reads back the same way.
 */
package com.sylalor.colornote.sync;

import android.content.ContentValues;

import com.sylalor.colornote.store.ValuesWriter;

public class NoteValuesMapper implements ValuesWriter<NoteBody<String>> {
	private final String titleColumn;
	private final String noteColumn;
	private final String encryptedColumn;
	private final String modifiedColumn;

	public NoteValuesMapper(String titleColumn, String noteColumn, String encryptedColumn,
			String modifiedColumn) {
		super();
		this.titleColumn = titleColumn;
		this.noteColumn = noteColumn;
		this.encryptedColumn = encryptedColumn;
		this.modifiedColumn = modifiedColumn;
	}

	public static NoteValuesMapper create() {
		return new NoteValuesMapper("title", "note", "encrypted", "modified_date");
	}

	@Override
	public void writeValues(ContentValues out, NoteBody<String> input) {
		out.put(titleColumn, input.title);
		out.put(noteColumn, input.content);
		out.put(encryptedColumn, input.locked);
		out.put(modifiedColumn, input.modified.millis);
	}
}
