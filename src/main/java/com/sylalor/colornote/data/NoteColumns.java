/*
 * Holds the two fixed content URIs the notes code queries, one for notes and one for temporary
 * notes, both under the same provider authority.
 */
package com.sylalor.colornote.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content URIs of the NoteProvider.
 */
public class NoteColumns {

    public static final class NoteColumnsKeys implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://note.sylalor.provider.colornote/notes");

        public static final Uri TEMP_CONTENT_URI = Uri.parse("content://note.sylalor.provider.colornote/tempnotes");
    }
}
