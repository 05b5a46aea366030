/*
 * Installs the shared Reporter once a real context exists, and hands out the current one.
 */
package com.sylalor.colornote;

import android.content.Context;

import com.sylalor.commons.reporter.Reporter;

/**
 * Sets up the app's reporter. Called with null before the application context is known (from
 * the NoteProvider), where the context-free reporter stays in place.
 */
public final class ApplicationReporter {
    private ApplicationReporter() {
    }

    /**
     * Synchronized so that installs do not overlap; a null context leaves the current reporter in
     * place.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            return;
        }
        Reporter.install(context);
    }

    public static Reporter getReporter() {
        return Reporter.get();
    }
}
