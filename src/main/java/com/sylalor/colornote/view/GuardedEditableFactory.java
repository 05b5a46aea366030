/*
 * Supplies text views with editable buffers whose setSpan catches IndexOutOfBoundsException and
 * IllegalArgumentException instead of passing them on. Each failure is reported through Reporter
 * with once() set, and the span is not applied. getInstance returns a single shared factory.
 */
package com.sylalor.colornote.view;

import android.text.Editable;
import android.text.SpannableStringBuilder;

import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

public class GuardedEditableFactory extends Editable.Factory {

    private static GuardedEditableFactory INSTANCE = new GuardedEditableFactory();

    public static Editable.Factory getInstance() {
        return INSTANCE;
    }
    @Override
    public Editable newEditable(CharSequence source) {
        return new GuardedEditable(source);
    }
    public static class GuardedEditable extends SpannableStringBuilder {

        public GuardedEditable(CharSequence text) {
            super(text);
        }
        /**
         * An invalid span request leaves the text and its spans unchanged; the two messages show
         * which exception happened.
         */
        @Override
        public void setSpan(Object what, int start, int end, int flags) {

            try {
                super.setSpan(what, start, end, flags);
            } catch (IndexOutOfBoundsException e) {
                ReportBuilder report = Reporter.newReport();
                report.once();
                report.error("GuardedEditable setSpan 1");
                report.setThrowable(e);
                report.send();

            } catch (IllegalArgumentException e) {
                ReportBuilder report = Reporter.newReport();
                report.once();
                report.error("GuardedEditable setSpan 2");
                report.setThrowable(e);
                report.send();

            }
        }
    }

}
