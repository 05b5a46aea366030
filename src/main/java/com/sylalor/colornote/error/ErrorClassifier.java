/*
 * Maps throwables to error categories and user-facing string resources by checking exception types
 * and messages.
 */
package com.sylalor.colornote.error;

import android.database.sqlite.SQLiteFullException;
import android.os.TransactionTooLargeException;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;

public class ErrorClassifier {

    /**
     * Looks only at the throwable and its direct cause; a SQLiteFullException nested two levels
     * deep is not recognized.
     */
    public static boolean isStorageFull(Throwable e) {
        if (e instanceof SQLiteFullException) {
            return true;
        }
        if (e.getCause() instanceof SQLiteFullException) {
            return true;
        }
        return false;
    }

    public static boolean isCouldNotOpenDb(Throwable e) {
        // Matches the message text of this throwable only, not of its cause.
        return e.getMessage() != null && e.getMessage().contains("Could not open the database");
    }

    public static int toMessageResource(Throwable e, int errorMessageId) {
        // Storage-full is checked first, so a full-storage error whose message also mentions
        // opening the database maps to msg_low_storage.
        if (isStorageFull(e)) {
            return R.string.msg_low_storage;
        }
        if (isCouldNotOpenDb(e)) {
            return R.string.error_could_not_open_db;
        }
        return errorMessageId;

    }

    public static boolean isTransactionTooLarge(Throwable throwable) {
        if (throwable instanceof TransactionTooLargeException) {
            return true;
        }
        if (throwable.getCause() instanceof TransactionTooLargeException) {
            return true;
        }
        return false;

    }
}
