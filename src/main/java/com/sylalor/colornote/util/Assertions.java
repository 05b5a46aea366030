/*
 * Runtime assertion helpers that do not throw when a check fails; instead they send a critical
 * report with a stack trace, marked once, and let the caller carry on.
 */
package com.sylalor.colornote.util;

import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

public class Assertions {
    public static void assertTrue(boolean test) {
        if (!test) fail();
    }

    public static void logDebug(String text) {
    }

    public static void fail() {
        failWithMessage(null);
    }

    public static void failWithMessage(String what) {
        // A null message becomes empty, so the report parameter is always "msg:" followed by some
        // text.
        if (what == null) what = "";

        ReportBuilder report = Reporter.newReport();
        report.once();
        report.critical("ASSERT NOT REACHABLE");
        report.withStackTrace();
        report.setParam("msg:" + what);
        report.send();
    }
}
