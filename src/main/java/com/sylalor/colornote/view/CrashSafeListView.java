/*
 * Draws the list while catching an IndexOutOfBoundsException thrown during child drawing, so the
 * view does not crash when its adapter is stale. If the adapter is a header/footer wrapper around
 * a ChecklistEditAdapter, the wrapped adapter is told its data changed so the list rebinds. Any
 * other case sends an error report and requests a new layout pass.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

public class CrashSafeListView extends ListView {

    public CrashSafeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The exception is swallowed in every branch, so the failed frame is left incomplete and the
     * next draw follows the refresh or relayout triggered here.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            super.dispatchDraw(canvas);
        } catch (IndexOutOfBoundsException e) {
            // The report content tells this wrapped case (hasFooter=true) apart from the unwrapped
            // one (hasFooter=false).
            if (getAdapter() instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter adapter = (HeaderViewListAdapter)getAdapter();
                if (adapter.getWrappedAdapter() instanceof ChecklistEditAdapter) {
                    ChecklistEditAdapter checklistAdapter = (ChecklistEditAdapter)adapter.getWrappedAdapter();
                    // Only the checklist case relies on a data change notification, and it sends
                    // no report.
                    checklistAdapter.notifyDataSetChanged();
                } else {
                    // Records the wrapped adapter's class name, or the text null, so the report
                    // shows which adapter was involved.
                    String wrappedAdapterName = adapter.getWrappedAdapter() == null ? "null" : adapter.getWrappedAdapter().getClass().getName();
                    ReportBuilder report = Reporter.newReport();
                    report.error("MyListView Error!!");
                    report.setContent("hasFooter=true:"+wrappedAdapterName);
                    report.setParam(e.getMessage());
                    report.send();

                    requestLayout();
                }
            } else {
                ReportBuilder report = Reporter.newReport();
                report.error("MyListView Error!!");
                report.setContent("hasFooter=false");
                report.setParam(e.getMessage());
                report.send();
                requestLayout();
            }
            
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

}
