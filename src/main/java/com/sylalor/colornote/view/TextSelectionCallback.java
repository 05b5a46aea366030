/*
 * Action-mode callback for text selection in a TextView that adds a web search entry to the
 * selection menu. Creation inflates the menu and sets the search icon. A click on that entry takes
 * the selected range of the view's text, builds a web search intent for it and starts that
 * activity. Preparation reports no change, and destruction does nothing.
 */
package com.sylalor.colornote.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.compat.Toaster;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

public class TextSelectionCallback implements ActionMode.Callback {

    TextView textView;

    /**
     * The TextView supplies both the selection and the Context used to start the search and load
     * the icon.
     */
    TextSelectionCallback(TextView textView) {
        this.textView = textView;
    }

    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.web_search) {
            Context context = textView.getContext();
            try {
                // Selection start can lie after end when text was selected backwards, so the two
                // are swapped. For example, start 9 and end 4 give the range 4 to 9 for
                // subSequence.
                int start = textView.getSelectionStart();
                int end = textView.getSelectionEnd();
                if (start > end) {
                    start = textView.getSelectionEnd();
                    end = textView.getSelectionStart();
                }

                CharSequence searchText = textView.getText().subSequence(start, end);

                context.startActivity(ViewUtils.webSearchIntent(context, searchText.toString()));
            } catch (IndexOutOfBoundsException e) {
                ReportBuilder report = Reporter.newReport();
                report.error("SelectionActionMode.onActionItemClicked");
                report.setThrowable(e);
                report.send();
            } catch (android.content.ActivityNotFoundException e) {
                Toaster.createToastFromResource(context, R.string.error, Toast.LENGTH_SHORT).show();
            }
            // Returning true claims the click; any other item returns false so other handlers may
            // process it.
            return true;
        }
        return false;
    }

    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        // Menu inflation and the icon are skipped if the mode has no inflater, yet true is still
        // returned so the action mode starts.
        if (inflater != null) {
            inflater.inflate(R.menu.text_selection, menu);
            menu.findItem(R.id.web_search).setIcon(IconDrawableCache.getInstance(textView.getContext()).getActionIcon(R.raw.ic_search));
        }
        return true;
    }

    public void onDestroyActionMode(ActionMode mode) {
    }

    /**
     * False tells the framework the menu was not changed here.
     */
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }
}
