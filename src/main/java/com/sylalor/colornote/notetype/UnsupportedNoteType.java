/*
 * Offers no conversions: toPlainText and toHtml return null for any input, so callers get null,
 * while sync conflicts use the same rule where ties go to the cloud.
 */
package com.sylalor.colornote.notetype;

import com.sylalor.colornote.sync.SyncItem;

public class UnsupportedNoteType extends NoteType {

    @Override
    public int compareModified(SyncItem<String> local, SyncItem<String> cloud) {
        if (cloud.data.modified.millis >= local.data.modified.millis) {
            return 3;
        } else {
            return 2;
        }
    }

    @Override
    public String toPlainText(String text) {
        return null;
    }

    @Override
    public String toHtml(String text) {
        return null;
    }
}
