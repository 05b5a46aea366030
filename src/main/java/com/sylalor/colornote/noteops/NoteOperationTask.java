/*
 * Defines the contract for background note operations and runs them. OperationTask calls
 * Callback.onStart on the UI thread, runs the Operation on a worker thread, and maps its ErrorCode
 * to an Outcome delivered through Callback.onResult. classifyError turns a SQLiteException into an
 * ErrorCode, and getErrorMessage turns that code into a string resource.
 */
package com.sylalor.colornote.noteops;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.data.NoteQuery;
import com.sylalor.colornote.error.ErrorClassifier;

import java.util.List;

public class NoteOperationTask {

    public enum ErrorCode {
        NONE, UNKNOWN, DISK_FULL, CANT_OPEN_DB
    }

    public enum Outcome {
        SUCCESS, FAILURE, NEED_PASSWORD_CHECK
    }

    public interface Operation {
        ErrorCode execute(Context context, Uri uri, List<Long> id);
    }

    public interface Callback {
        void onStart();

        void onResult(Outcome outcome, ErrorCode errorCode);
    }

    static class OperationTask extends AsyncTask<Void, Integer, Integer> {

        private Context context;
        private Uri uri;
        private Operation operation;
        private List<Long> ids;
        private Callback callback;
        private boolean checkPassword;
        /**
         * Stays NONE unless the operation returns another code; only then does onPostExecute pass
         * it along with FAILURE.
         */
        private ErrorCode result = ErrorCode.NONE;

        OperationTask(Context context, Uri uri, List<Long> ids,
                boolean checkPassword, Operation operation, Callback callback) {
            this.context = context;
            this.uri = uri;
            this.ids = ids;
            this.callback = callback;
            this.operation = operation;
            this.checkPassword = checkPassword;
        }

        @Override
        protected void onPreExecute() {
            if (callback != null) {
                callback.onStart();
            }
        }

        // 0: success, 1: failure, 2: password check needed
        @Override
        protected Integer doInBackground(Void... params) {
            // The password check comes first, so when a check is needed the operation never runs
            // and no data changes.
            if (checkPassword && (NoteQuery.needsPasswordCheck(context, uri, ids) == true)) {
                return 2;
            }

            ErrorCode ec = operation.execute(context, uri, ids);
            if (ec != ErrorCode.NONE) {
                result = ec;
            }

            if (result != ErrorCode.NONE) {
                return 1;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (callback != null) {

                // The Integer parameter shadows the result field, which is why the ErrorCode is
                // read as this.result; SUCCESS and NEED_PASSWORD_CHECK pass null for the code.
                if (result == 0) {
                    callback.onResult(Outcome.SUCCESS, null);
                } else if (result == 2) {
                    callback.onResult(Outcome.NEED_PASSWORD_CHECK, null);
                } else if (result == 1) {
                    callback.onResult(Outcome.FAILURE, this.result);
                }

            }
        }

    };

    public static ErrorCode classifyError(SQLiteException e) {
        // Storage-full is tested first, so an exception that matches both tests becomes DISK_FULL;
        // anything else becomes UNKNOWN.
        if (ErrorClassifier.isStorageFull(e)) {
            return ErrorCode.DISK_FULL;
        } else if (ErrorClassifier.isCouldNotOpenDb(e)) {
            return ErrorCode.CANT_OPEN_DB;
        }
        return ErrorCode.UNKNOWN;
    }

    /**
     * UNKNOWN maps to the caller's default resource, and NONE falls through to return 0.
     */
    public static int getErrorMessage(ErrorCode e, int defaultMessageResourceId) {
        switch (e) {
        case DISK_FULL:
            return R.string.msg_low_storage;
        case CANT_OPEN_DB:
            return R.string.error_could_not_open_db;
        case UNKNOWN:
            return defaultMessageResourceId;
        }
        return 0;
    }

}
