/*
 * Hands a stored share entry to ShareIntents.shareAsHtml and closes at once; the entry is found by
 * the long SHARE_ID extra, which is 0 when absent.
 */
package com.sylalor.colornote.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sylalor.colornote.share.ShareIntents;

public class SendAsAttachment extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        long shareId = intent.getLongExtra("SHARE_ID", 0);
        ShareIntents.ShareEntry entry = ShareIntents.takeEntry(shareId);
        if (entry != null) {
            String subject = entry.subject;
            String text = entry.text;
            // A null text is sent as an empty string, while the subject is passed on unchanged.
            if (text == null) {
                text = "";
            }

            ShareIntents.shareAsHtml(this, subject, text);
        }
        finish();
    }

}
