/*
 * Leaves note text unchanged for both plain text and HTML output, and settles sync conflicts in
 * favour of the cloud copy when its modification time is equal or later.
 */
package com.sylalor.colornote.notetype;

import com.sylalor.colornote.sync.SyncItem;

public class PlainTextNoteType extends NoteType {
    
    @Override
    public int compareModified(SyncItem<String> local, SyncItem<String> cloud) {
        // the more recently modified item wins
        if (cloud.data.modified.millis >= local.data.modified.millis) {
            return 3;
        } else {
            return 2;
        }
    }

    @Override
    public String toPlainText(String text) {
        return text;
    }
    
    @Override
    public String toHtml(String text) {
        return text;
    }
}
