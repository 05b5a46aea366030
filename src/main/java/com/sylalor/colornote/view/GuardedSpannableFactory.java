/*
 * Gives read-only spannable text the same guard: setSpan catches only IndexOutOfBoundsException,
 * reports it without once(), and drops the span. Other exceptions still reach the caller.
 * getInstance returns one static factory.
 */
package com.sylalor.colornote.view;

import android.text.Spannable;
import android.text.SpannableString;

import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

public class GuardedSpannableFactory extends Spannable.Factory {

    private static GuardedSpannableFactory INSTANCE = new GuardedSpannableFactory();

    public static Spannable.Factory getInstance() {
        return INSTANCE;
    }

    @Override
    public Spannable newSpannable(CharSequence source) {
        return new GuardedSpannable(source);
    }

    public static class GuardedSpannable extends SpannableString {

        public GuardedSpannable(CharSequence source) {
            super(source);
        }

        /**
         * After the report the failed span is dropped, and the caller sees no exception.
         */
        @Override
        public void setSpan(Object what, int start, int end, int flags) {

            try {
                super.setSpan(what, start, end, flags);
            } catch (IndexOutOfBoundsException e) {

                ReportBuilder report = Reporter.newReport();
                report.error("GuardedSpannable setSpan IndexOutOfBoundsException");
                report.setThrowable(e);
                report.send();
            }
        }
    }

}
