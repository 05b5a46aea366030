package com.sylalor.colornote.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

/**
 * Note queries through the NoteProvider.
 */
public class NoteQuery {

    /**
     * Notes outside the recycle bin whose title or text matches; takes two LIKE patterns.
     */
    public static String getActiveSelection() {
        return "active_state != 32 AND (title LIKE ? OR note LIKE ?)";
    }

    /**
     * True when any of the notes is locked, so the password must be checked first.
     */
    public static boolean needsPasswordCheck(Context context, Uri folderUri, List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return false;
        }
        StringBuilder selection = new StringBuilder("encrypted != 0 AND _id IN (");
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(ids.get(i));
        }
        selection.append(")");
        Cursor cursor = context.getContentResolver().query(folderUri, new String[] {"_id"},
                selection.toString(), args, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
