/*
 * Declares the conversions and the sync comparison that each note type supplies, and maps integer
 * type codes to them. detectType picks code 16 for text opening with a checklist marker and 0
 * otherwise, and forType turns a code into a new instance.
 */
package com.sylalor.colornote.notetype;

import com.sylalor.colornote.sync.SyncItem;

public abstract class NoteType {
    
    public static int detectType(String text) {
        // Null text is treated as plain text.
        if (text == null) return 0;
        if (text.startsWith("[ ]") || text.startsWith("[V]")) {
            return 16;
        }
        return 0;
    }
    
    public static NoteType forType(int type) {
        switch (type) {
        case 0:
            return new PlainTextNoteType();
        case 16:
            return new ChecklistNoteType();
        case 256:
            return new UnsupportedNoteType();    
        }
        // Codes other than 0, 16 and 256 fail with an unchecked exception; detectType never yields
        // 256.
        throw new RuntimeException("Unknown note type : " + type);
    }
    
    /**
     * In case of a checklist, it returns plain text.
     */
    public abstract String  toPlainText(String text);
    
    /**
     * In case of a checklist, it returns a html.
     */
    public abstract String toHtml(String text);

    public abstract int compareModified(SyncItem<String> localItem, SyncItem<String> cloudItem);
}
