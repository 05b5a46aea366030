/*
 * Copies the text of a stored share entry to the system clipboard, shows a confirmation toast and
 * closes; the entry is looked up by the SHARE_ID extra, as in the other send activities.
 */
package com.sylalor.colornote.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;

import androidx.appcompat.app.AppCompatActivity;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.compat.Toaster;
import com.sylalor.colornote.share.ShareIntents;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

public class SendToClipboard extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            long shareId = intent.getLongExtra("SHARE_ID", 0);
            ShareIntents.ShareEntry shareEntry = ShareIntents.takeEntry(shareId);
            @SuppressWarnings("deprecation")
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // If either the entry or the clipboard service is missing, nothing is copied and no
            // toast is shown, but the activity still finishes.
            if (shareEntry != null && clipboard != null) {
                clipboard.setText(shareEntry.text);
                Toaster.createToastFromResource(this, R.string.text_copied_to_clipboard, 1).show();
            }
        } catch (IllegalStateException e) {
            ReportBuilder rb = Reporter.newReport();
            rb.error("SendToClipboard");
            rb.setParam(e.getMessage());
            rb.send();
        }
        finish();
    }
}
