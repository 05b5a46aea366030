/*
 * Keeps one current Reporter in a volatile static field, so every thread sees the latest install.
 * Every factory method returns a ReportBuilder bound to the current sender at the moment of the
 * call. A builder made before install therefore keeps the context-free sender.
 */
package com.sylalor.commons.reporter;

import android.content.Context;

/**
 * Hands out report builders that deliver through the app's ReportSender. A sender without a
 * context is in place from class load, so reports work before the application is initialized;
 * {@link #install(Context)} replaces it with one that also reports the package info.
 * The factory methods are one API under the several names the callers use.
 */
public class Reporter {
    private static volatile Reporter current = new Reporter(new ReportSender(null));

    private final ReportSender sender;

    Reporter(ReportSender sender) {
        this.sender = sender;
    }

    public static void install(Context context) {
        // Taking the application context keeps the sender from holding on to an Activity.
        current = new Reporter(new ReportSender(context.getApplicationContext()));
    }

    public static Reporter getInstance(Context context) {
        // The context argument is not used; every caller gets the same current Reporter.
        return current;
    }

    public static Reporter of(Context context) {
        return current;
    }

    public static Reporter get() {
        return current;
    }

    public static ReportBuilder newReport() {
        // current is read once here, so the builder's sender stays fixed for the builder's whole
        // life.
        return new ReportBuilder(current.sender);
    }

    public static ReportBuilder newBuilder() {
        return newReport();
    }

    public static ReportBuilder builder() {
        return newReport();
    }

    public static ReportBuilder create() {
        return newReport();
    }

    public static ReportBuilder createReport() {
        return newReport();
    }

    public static ReportBuilder buildGlobalEvent() {
        return newReport();
    }

    public static ReportBuilder buildEvent() {
        return newReport();
    }

    /**
     * Unlike getInstance(Context), which returns the Reporter, this overload returns a new
     * builder.
     */
    public static ReportBuilder getInstance() {
        return newReport();
    }
}
