/*
 * Hosts the sync fragments in one container, choosing the backup, status or sign-in screen from
 * the intent action, and gives them the bound SyncService once it connects. It starts browser and
 * Facebook sign-in and keeps the returned Google or Facebook record as the pending one, never both
 * at once, handing it to the fragment shown through SyncLoginListener. Fragments drive the shared
 * progress panel, error dialog and toasts through the public methods, and read the closing flag to
 * decide whether a sync goes on in the background.
 */
package com.sylalor.colornote.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.AppEnvironment;
import com.sylalor.colornote.ColorNoteApp;
import com.sylalor.colornote.ServerConfig;
import com.sylalor.colornote.activity2.BackupFragment;
import com.sylalor.colornote.activity2.BaseSyncFragment;
import com.sylalor.colornote.activity2.SignUpFragment;
import com.sylalor.colornote.activity2.SyncLoginFragment;
import com.sylalor.colornote.activity2.SyncStatusFragment;
import com.sylalor.colornote.compat.Toaster;
import com.sylalor.colornote.oauth.AuthManager;
import com.sylalor.colornote.sync.FacebookBundleConverter;
import com.sylalor.colornote.sync.AccessToken;
import com.sylalor.colornote.sync.SyncService;
import com.sylalor.colornote.sync.SyncServiceListener;
import com.sylalor.colornote.sync.GoogleToken;
import com.sylalor.commons.reporter.Reporter;

import standin.FacebookLogin;

/**
 * The sync screens: sign-in (SyncLoginFragment) and, once signed in, the account and its last
 * sync (SyncStatusFragment). It binds the sync service and hands it to its fragments, and shows
 * the progress of their sign-in and sync jobs above them.
 */
public class SyncActivity extends AppCompatActivity implements SyncServiceListener {
    /**
     * Actions read by showScreenFor: the first two always lead to the sign-in screen, while
     * SYNC_STATUS gets the status screen only when an account is signed in.
     */
    static final String ACTION_SYNC_LOGIN = "note.sylalor.intent.action.SYNC_LOGIN";
    static final String ACTION_SYNC_RELOGIN = "note.sylalor.intent.action.SYNC_RELOGIN";
    static final String ACTION_SYNC_STATUS = "note.sylalor.intent.action.SYNC_STATUS";
    /** The local backups (NoteIntents.createBackupIntent, the Backups entry of Settings). */
    static final String ACTION_BACKUP_TAB = "note.sylalor.intent.action.BACKUP_TAB";

    /**
     * What the sync fragments do for the sign-in records handed to them; each fragment takes the
     * ones it handles.
     */
    public interface SyncLoginListener {
        /**
         * Default no-ops let each fragment override just the records it handles; onBrowserSignIn
         * and startFacebookSignIn call both methods of a pair on the fragment shown.
         */
        default void signInWithGoogle(GoogleToken record) {
        }

        default void signInWithFacebook(AccessToken record) {
        }

        default void startFacebookJob(AccessToken record) {
        }

        default void startGoogleJob(GoogleToken record) {
        }
    }

    /**
     * Null until onServiceConnected runs; getSyncService hands this value out as it is.
     */
    SyncService syncService;
    View progressPanel;
    TextView progressText;
    ProgressBar progressBar;
    AlertDialog errorDialog;
    /**
     * After a sign-in returns at most one of these is non-null, because each sign-in path clears
     * the other record.
     */
    GoogleToken pendingGoogleAuth;
    AccessToken pendingFacebookAuth;
    /**
     * True from onStop until the next onResume.
     */
    boolean closing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ColorNoteApp.initialize(this);
        setContentView(R.layout.activity_sync);
        progressPanel = findViewById(R.id.sync_progress);
        progressText = (TextView) findViewById(R.id.sync_progress_text);
        progressBar = (ProgressBar) findViewById(R.id.sync_progress_bar);
        ColorNoteApp.getInstance(this).bindSyncService(this, "SyncActivity");
        // On recreation the fragment manager brings back the fragment that was shown, so a screen
        // is chosen only on a fresh start.
        if (savedInstanceState == null) {
            showScreenFor(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // An intent with an action picks a screen; one with data but no action is taken as the
        // browser sign-in redirect.
        if (intent.getAction() != null) {
            showScreenFor(intent);
        } else if (intent.getData() != null) {
            onBrowserSignIn(intent.getData());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        closing = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        closing = true;
    }

    /** The status screen for a signed-in account unless sign-in is asked for; else sign-in. */
    void showScreenFor(Intent intent) {
        String action = intent.getAction();
        Fragment fragment;
        if (ACTION_BACKUP_TAB.equals(action)) {
            fragment = new BackupFragment();
        } else if (ColorNoteApp.isSignedIn(this) && !ACTION_SYNC_LOGIN.equals(action)
                && !ACTION_SYNC_RELOGIN.equals(action)) {
            fragment = new SyncStatusFragment();
        } else {
            fragment = new SyncLoginFragment();
        }
        // The intent's extras become the fragment's arguments, so whatever the caller sent reaches
        // the fragment, plus the relogin flag.
        Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        // the re-login screen signs in again to the account of this device
        args.putBoolean("EXTRA_RELOGIN", ACTION_SYNC_RELOGIN.equals(action));
        fragment.setArguments(args);
        // Replaced without the back stack, so back leaves the activity rather than returning to an
        // earlier screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.sync_container, fragment).commit();
    }

    @Override
    public void onServiceConnected(SyncService service) {
        syncService = service;
        // Each sync fragment already added runs its pending action now that the service is set.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseSyncFragment) {
                ((BaseSyncFragment) f).runPendingAction();
            }
        }
    }

    public SyncService getSyncService() {
        return syncService;
    }

    /**
     * A sign-in step is over and a sync may follow: the step's progress goes, and a sync that
     * follows shows its own from 0.
     */
    public void notifySyncStart() {
        // The bar is reset to 0 before the panel hides, so the next visible progress starts from
        // 0.
        progressBar.setProgress(0);
        progressPanel.setVisibility(View.GONE);
    }

    /** The job ended: its progress goes. */
    public void cancelSync() {
        progressPanel.setVisibility(View.GONE);
    }

    public void updateProgress(int percent) {
        // A known percentage turns the bar determinate; this does not make the panel visible,
        // which the text methods do.
        progressBar.setIndeterminate(false);
        progressBar.setProgress(percent);
    }

    public void setProgressText(String text) {
        progressText.setText(text);
        // Plain progress text shows a spinning bar; setSyncProgressText keeps the bar determinate
        // for updateProgress.
        progressBar.setIndeterminate(true);
        progressPanel.setVisibility(View.VISIBLE);
    }

    public void setSyncProgressText(String text) {
        progressText.setText(text);
        progressBar.setIndeterminate(false);
        progressPanel.setVisibility(View.VISIBLE);
    }

    public void showToast(String text) {
        Toaster.createToastWithText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showError(String text) {
        // Any earlier error dialog is dismissed first, so at most one is ever on screen.
        dismissDialogs();
        errorDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void dismissDialogs() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    /** Sign-up with a Google or Facebook account. */
    public void showSignUp() {
        Fragment fragment = new SignUpFragment();
        Bundle args = new Bundle();
        // 3 signs up with the pending Google record, 2 with the Facebook one
        args.putInt("EXTRA_MODE", pendingGoogleAuth != null ? 3 : pendingFacebookAuth != null ? 2 : 0);
        fragment.setArguments(args);
        // Added to the back stack, so back or onAccountAlreadyInUse returns to the screen shown
        // before.
        getSupportFragmentManager().beginTransaction().replace(R.id.sync_container, fragment)
                .addToBackStack(null).commit();
    }

    /** The user left the screen: a sync started now runs in the background. */
    public boolean shouldSyncInBackground() {
        return isClosing();
    }

    public boolean isClosing() {
        // isFinishing covers a finish that comes before onStop has set the flag.
        return closing || isFinishing();
    }

    public GoogleToken getPendingGoogleAuth() {
        return pendingGoogleAuth;
    }

    public AccessToken getPendingFacebookAuth() {
        return pendingFacebookAuth;
    }

    /**
     * The same field as getPendingGoogleAuth; the job getters and the pending getters return
     * identical records.
     */
    public GoogleToken getGoogleJob() {
        return pendingGoogleAuth;
    }

    public AccessToken getFacebookJob() {
        return pendingFacebookAuth;
    }

    /** The sign-up account is taken already: back to sign-in with it. */
    public void onAccountAlreadyInUse() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Opens the sign-in page of the server in the chosen browser; the state kept by AuthManager
     * lets the redirect back in.
     */
    public void startSignIn(String accountHint, String browserPackage) {
        // A fresh state is saved with no token before the browser opens, so the redirect can be
        // matched to it.
        String state = AuthManager.generateState();
        AuthManager.getInstance(this).saveToken(state, null);
        // The address is the server base with the browser login path and the state; the login hint
        // is added only when one is given.
        Uri.Builder uri = Uri.parse(ServerConfig.BASE_URI.resolve("/api/v1/login/browser").toString())
                .buildUpon().appendQueryParameter("state", state);
        if (accountHint != null) {
            uri.appendQueryParameter("login_hint", accountHint);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
        // The intent is pinned to the browser package the caller chose.
        intent.setPackage(browserPackage);
        startActivity(intent);
    }

    /**
     * The browser sign-in came back (RedirectOauthReceiverActivity checked its state): its Google
     * token goes to the screen shown, which signs in or signs up with it.
     */
    void onBrowserSignIn(Uri data) {
        // The saved entry for the returned state is revoked as soon as the redirect arrives.
        AuthManager.getInstance(this).revokeToken(data.getQueryParameter("state"));
        String expiresIn = data.getQueryParameter("expires_in");
        // A missing expires_in becomes 0; the last two constructor arguments are null.
        pendingGoogleAuth = new GoogleToken(data.getQueryParameter("access_token"),
                expiresIn == null ? 0 : Integer.parseInt(expiresIn), null, null);
        pendingFacebookAuth = null;
        // Only a fragment implementing SyncLoginListener receives the record; otherwise it stays
        // pending and can be read through getPendingGoogleAuth.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.sync_container);
        if (shown instanceof SyncLoginListener) {
            ((SyncLoginListener) shown).signInWithGoogle(pendingGoogleAuth);
            ((SyncLoginListener) shown).startGoogleJob(pendingGoogleAuth);
        }
    }

    /**
     * Opens Facebook's login (its stand-in); the Bundle it hands back becomes the pending Facebook
     * record, which the screen shown signs in, signs up or checks the account with.
     */
    public void startFacebookSignIn() {
        FacebookLogin.show(this, new FacebookLogin.Callback() {
            @Override
            public void onComplete(Bundle values) {
                // The returned Bundle is parsed into the Facebook record, and the Google record is
                // cleared so only one is pending.
                pendingFacebookAuth = new FacebookBundleConverter(Reporter.of(SyncActivity.this),
                        new AppEnvironment(SyncActivity.this)).parseBundle(values);
                pendingGoogleAuth = null;
                Fragment shown = getSupportFragmentManager().findFragmentById(R.id.sync_container);
                if (shown instanceof SyncLoginListener) {
                    ((SyncLoginListener) shown).signInWithFacebook(pendingFacebookAuth);
                    ((SyncLoginListener) shown).startFacebookJob(pendingFacebookAuth);
                }
            }
        });
    }
}
