/*
 * Copies a note Status into ContentValues for a database write. Each field goes under a column
 * name held by the instance, and create() supplies the default names. Dates are stored as their
 * millisecond values. The reminder fields are then written into the same ContentValues by a nested
 * writer.
 */
package com.sylalor.colornote.sync;

import android.content.ContentValues;

import com.sylalor.colornote.store.ValuesWriter;

public class NoteContentValuesMapper implements ValuesWriter<Status> {
    /**
     * The nested writer for the reminder fields, which is called last in writeValues.
     */
    private final ValuesWriter<NoteReminder> contentAdapter;
    /**
     * Column names are injected rather than hard-coded, so the same writer can target a table
     * whose columns are named differently.
     */
    private final String spaceColumn;
    private final String statusColumn;
    private final String folderIdColumn;
    private final String importanceColumn;
    private final String activeStateColumn;
    private final String typeColumn;
    private final String colorIndexColumn;
    private final String createdDateColumn;
    private final String minorModifiedDateColumn;
    private final String noteTypeColumn;

    public NoteContentValuesMapper(String spaceColumn, String statusColumn, String folderIdColumn,
            String importanceColumn, String activeStateColumn, String typeColumn,
            String colorIndexColumn, String createdDateColumn,
            String minorModifiedDateColumn,
            String noteTypeColumn,
            ValuesWriter<NoteReminder> contentAdapter) {
        this.spaceColumn = spaceColumn;
        this.statusColumn = statusColumn;
        this.folderIdColumn = folderIdColumn;
        this.importanceColumn = importanceColumn;
        this.activeStateColumn = activeStateColumn;
        this.typeColumn = typeColumn;
        this.colorIndexColumn = colorIndexColumn;
        this.createdDateColumn = createdDateColumn;
        this.minorModifiedDateColumn = minorModifiedDateColumn;
        this.noteTypeColumn = noteTypeColumn;
        this.contentAdapter = contentAdapter;
    }

    /**
     * The column names passed here must match the table being written; the reminder writer also
     * comes from its own create().
     */
    public static NoteContentValuesMapper create() {
        return new NoteContentValuesMapper(
                "space",
                "status", "folder_id",
                "importance", "active_state",
                "type",
                "color_index", "created_date",
                "minor_modified_date", "note_type",
                NoteReminderValuesMapper.create());
    }

    @Override
    public void writeValues(ContentValues values, Status status) {
        values.put(spaceColumn, status.space);
        values.put(statusColumn,
                status.status);
        values.put(folderIdColumn, status.folderId);
        values.put(importanceColumn, status.importance);
        values.put(activeStateColumn,
                status.activeState);

        values.put(typeColumn, status.type);
        values.put(colorIndexColumn, status.colorIndex);
        values.put(createdDateColumn,
                status.createdDate.millis);
        values.put(minorModifiedDateColumn,
                status.minorModifiedDate.millis);
        values.put(noteTypeColumn, status.noteType);

        contentAdapter.writeValues(values, status.reminder);
    }
}
