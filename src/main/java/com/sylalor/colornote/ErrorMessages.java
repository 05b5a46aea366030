/*
 * Turns sync and sign-in exceptions into string resources, and reads the label of the last sync
 * error kept in the sync history. describe, getMessage(Context, Exception) and getErrorMessage all
 * end in messageId, so a new error type needs only one new branch there.
 */
package com.sylalor.colornote;

import android.content.Context;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.sync.SyncEntry;
import com.sylalor.colornote.sync.errors.AuthRequired;
import com.sylalor.colornote.sync.errors.PasswordNotMatch;
import com.sylalor.colornote.sync.errors.UnsupportedClientVersion;
import com.sylalor.colornote.sync.errors.UserNotFound;

import java.io.IOException;

/**
 * The user's text for sync and sign-in failures.
 */
public class ErrorMessages {
    private final Context context;

    public ErrorMessages(Context context) {
        this.context = context;
    }

    public String describe(Exception e) {
        return getMessage(context, e);
    }

    public static String getMessage(Context context, Exception e) {
        return context.getString(messageId(e));
    }

    public static String getErrorMessage(Context context, Exception e) {
        return getMessage(context, e);
    }

    /** The text of the last sync error kept in the sync history; null when there is none. */
    public static String getMessage(Context context) {
        // The sync record is loaded again on every call, and a read failure is treated the same as
        // having no recorded error.
        try {
            SyncEntry error = ComponentRegistry.instance.getComponent(context)
                    .getSyncRecordControl().loadSyncRecord().getLastSyncError();
            return error != null ? error.label : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The checks run in order and the first matching type wins, so a subclass must be tested
     * before its parent. Any other exception, including null (instanceof is false for null), falls
     * through to the generic error string.
     */
    static int messageId(Exception e) {
        if (e instanceof PasswordNotMatch) {
            return R.string.msg_incorrect_password;
        }
        if (e instanceof UserNotFound) {
            return R.string.msg_incorrect_username;
        }
        if (e instanceof AuthRequired) {
            return R.string.msg_sign_in_required;
        }
        if (e instanceof UnsupportedClientVersion) {
            return R.string.msg_version_unsupported;
        }
        return R.string.error;
    }
}
