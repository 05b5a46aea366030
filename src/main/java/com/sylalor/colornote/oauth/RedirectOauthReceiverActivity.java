/*
 * Receives the sign-in redirect URI, checks it, forwards it to SyncActivity, and finishes itself
 * on every path. A URI is accepted only if its scheme equals the fixed scheme string and its state
 * query parameter matches the token AuthManager has stored.
 */
package com.sylalor.colornote.oauth;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ColorNote;
import com.sylalor.colornote.activity.SyncActivity;
import com.sylalor.colornote.compat.Toaster;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

public class RedirectOauthReceiverActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent originalIntent = getIntent();
        Uri data = originalIntent.getData();
        // A missing URI or any other scheme is logged and then ignored.
        if (data == null || !"com.googleusercontent.apps.YOUR-CLIENT-ID".equals(data.getScheme())) {
            ColorNote.logError("Invalid Ouath redirect data");
            if (data != null) {
                ColorNote.logError("Redirect Data : " + data.toString());
            }
            finish();
            return;
        }

        String state = data.getQueryParameter("state");
        // A mismatch is reported together with the stored token and shown to the user as an
        // invalid request.
        if (!AuthManager.getInstance(this).matchesStoredToken(state)) {
            ColorNote.logError("Response received for unknown request with state " + state);
            ReportBuilder report = Reporter.newReport();
            report.error("UNKNOWN GOOGLE AUTH REQUEST");
            report.setParam("" + AuthManager.getInstance(this).getToken());
            report.send();
            Toaster.createToastFromResource(this, R.string.invalid_auth_request, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Clear-top with single-top hands the URI to an already running SyncActivity instead of
        // creating another one. The original data is copied unchanged.
        Intent intent = new Intent(this, SyncActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(originalIntent.getData());

        startActivity(intent);
        finish();
    }
}
