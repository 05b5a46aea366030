/*
 * Sends one error event per caught exception through a Reporter, naming the event by the fixed
 * prefix plus the exception's simple class name and attaching the exception itself.
 */
package com.sylalor.colornote.data;

import android.content.Context;

import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

/**
 * Reports a database failure of a job, its name starting with the owner's prefix.
 */
public class DatabaseErrorReporter {
    private final Reporter reporter;
    private final String prefix;

    DatabaseErrorReporter(Reporter reporter, String prefix) {
        this.reporter = reporter;
        this.prefix = prefix;
    }

    public static DatabaseErrorReporter create(Context context, Reporter reporter, String prefix) {
        // A null reporter falls back to Reporter.of(context).
        return new DatabaseErrorReporter(reporter != null ? reporter : Reporter.of(context), prefix);
    }

    public void reportException(Exception e) {
        ReportBuilder builder = reporter.buildEvent();
        // For example, prefix Notes_ and a SQLiteException give the event name
        // Notes_SQLiteException.
        builder.error(prefix + e.getClass().getSimpleName());
        builder.setThrowable(e);
        builder.send();
    }
}
