/*
 * Shows the active sync account's name, the time of the last sync and any pending error message,
 * with actions to sync now and to delete the account. Syncing waits for the sync service through
 * runWhenServiceReady, and the job's listener shows progress and refreshes the status when the job
 * ends. Deletion first re-authenticates with the account's own credentials through
 * AuthenticateTask, and that task's success starts DropoutTask. Google and Facebook credentials
 * come back later through signInWithGoogle and signInWithFacebook, which feed the same
 * deletionListener.
 */
package com.sylalor.colornote.activity2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ErrorMessages;
import com.sylalor.colornote.data.AuthStorage;
import com.sylalor.colornote.service.BackgroundSyncService;
import com.sylalor.colornote.sync.Account;
import com.sylalor.colornote.sync.AccountType;
import com.sylalor.colornote.sync.ActiveAccountTracker;
import com.sylalor.colornote.sync.AuthenticateTask;
import com.sylalor.colornote.sync.DropoutTask;
import com.sylalor.colornote.sync.AccessToken;
import com.sylalor.colornote.sync.GoogleToken;
import com.sylalor.colornote.sync.errors.AccountNotMatch;
import com.sylalor.colornote.sync.errors.AuthRequired;
import com.sylalor.colornote.sync.errors.PasswordNotMatch;
import com.sylalor.colornote.sync.errors.UserNotFound;
import com.sylalor.colornote.sync.errors.UnsupportedClientVersion;
import com.sylalor.colornote.sync.auth.SyncJobListener;
import com.sylalor.colornote.sync.auth.SyncRequest;
import com.sylalor.colornote.view.DebouncedClickListener;

import java.util.UUID;

/**
 * The signed-in account and its last sync, with a button that syncs now and one that deletes the
 * account once its credentials are confirmed.
 */
public class SyncStatusFragment extends BaseSyncFragment {
    TextView accountView;
    TextView lastSyncView;
    TextView messageView;
    /**
     * Made on the first resume and reused, so the same object is added and removed at each resume
     * and pause.
     */
    ActiveAccountTracker.AccountListener accountListener;

    /** The name an account goes by: its display name, else its e-mail, else its identity id. */
    public static String accountName(Account account) {
        // Each step falls back when the previous one gives null or empty; if even the key id is
        // empty, that value is returned as it is.
        String name = account.getDisplayNameSafe();
        if (TextUtils.isEmpty(name)) {
            name = account.findPreferredEmail();
        }
        if (TextUtils.isEmpty(name)) {
            name = account.getKeyId();
        }
        return name;
    }

    /** Whom a Google sign-in for the account asks for: a Google account's identity, else its e-mail. */
    public static String googleHint(Account account) {
        // A Google account is asked for by its identity id; other accounts by their preferred
        // e-mail.
        return account.getAuthority() == AccountType.GOOGLE ? account.getKeyId() : account.findPreferredEmail();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sync_status, container, false);
        accountView = (TextView) view.findViewById(R.id.status_account);
        lastSyncView = (TextView) view.findViewById(R.id.status_last_sync);
        messageView = (TextView) view.findViewById(R.id.message);
        view.findViewById(R.id.btn_sync_now).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // The sync service may not be bound yet; the sync starts once it is.
                runWhenServiceReady(new Runnable() {
                    @Override
                    public void run() {
                        syncNow();
                    }
                });
            }
        });
        view.findViewById(R.id.btn_delete_account).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                confirmDeletion();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (accountListener == null) {
            accountListener = new ActiveAccountTracker.AccountListener() {
                @Override
                public void onAccountChanged(Account account) {
                    // A change arriving after the fragment is detached, or a null account, leaves
                    // the view unchanged.
                    if (isAdded() && account != null) {
                        accountView.setText(accountName(account));
                    }
                }
            };
        }
        // Added on each resume and removed in onPause, so the account view updates only while the
        // screen is showing.
        getSyncManager().addListener(accountListener);
        // Read again on each resume, so a sync that finished elsewhere shows on return.
        showLastSync();
    }

    @Override
    public void onPause() {
        getSyncManager().removeListener(accountListener);
        super.onPause();
    }

    void showLastSync() {
        Context context = getContext();
        long time = AuthStorage.getLastSyncTime(context);
        // A stored time of 0 means no sync yet; otherwise the date and time are formatted for the
        // device's locale.
        lastSyncView.setText(time == 0 ? getString(R.string.never_synced)
                : getString(R.string.last_sync, DateUtils.formatDateTime(context, time,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)));
        // The message view stays hidden unless AuthStorage reports a message to show.
        if (AuthStorage.shouldShowMessage(context)) {
            messageView.setText(ErrorMessages.getMessage(context));
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    void syncNow() {
        // A new id for each request; it stays in syncJobId while the job runs and is cleared in
        // onFinished.
        syncJobId = UUID.randomUUID();
        SyncRequest request = new SyncRequest(syncJobId, "manual", "SyncStatus.syncNow()", false);
        getSyncService().performAutoSync(request, new SyncJobListener() {
            @Override
            public void onStarted() {
                setSyncProgressText(getStringSafe(R.string.sync));
            }

            @Override
            public void onFinished() {
                syncJobId = null;
                cancelSync();
                // The job may end after the fragment has left its activity; the views are then
                // left alone.
                if (isAdded()) {
                    showLastSync();
                }
            }

            @Override
            public void onSucceeded(Object result) {
                setProgress(100);
            }

            @Override
            public void onFailed(Exception e) {
                // A failure shows a message built from the exception; the auth-required and
                // client-version errors do nothing here.
                showError(ErrorMessages.getMessage(appContext, e));
            }

            @Override
            public void onError(AuthRequired error) {
            }

            @Override
            public void onError(UnsupportedClientVersion error) {
            }
        });
    }

    /**
     * Deleting the account asks for its credentials first: the password of an e-mail account, a
     * new sign-in for a Google or Facebook one, whose record comes back to signInWithGoogle or
     * signInWithFacebook.
     */
    void confirmDeletion() {
        Account account = getSyncManager().getActiveAccount();
        // With no active account there is nothing to confirm or delete.
        if (account == null) {
            return;
        }
        if (account.getAuthority() == AccountType.GOOGLE) {
            // The Google sign-in is aimed at the hint; its token comes back in signInWithGoogle.
            showDialog(googleHint(account), R.string.delete_account);
        } else if (account.getAuthority() == AccountType.FACEBOOK) {
            // The Facebook token comes back in signInWithFacebook.
            getSyncActivity().startFacebookSignIn();
        } else {
            final EditText password = new EditText(getContext());
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            password.setHint(R.string.password);
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.delete_account)
                    .setMessage(R.string.enter_password)
                    .setView(password)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The password is read when OK is pressed; cancel starts nothing.
                            AuthenticateTask.createForEmail(appContext, password.getText().toString(),
                                    deletionListener).execute();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    @Override
    public void signInWithGoogle(GoogleToken record) {
        // Every Google token that reaches this method is used as a deletion check.
        AuthenticateTask.createForGoogle(appContext, record, deletionListener).execute();
    }

    @Override
    public void signInWithFacebook(AccessToken record) {
        AuthenticateTask.createForFacebook(appContext, record, deletionListener).execute();
    }

    /** The credentials are the account's own: the account is dropped on the server. */
    final AuthenticateTask.AuthenticateListener deletionListener = new AuthenticateTask.AuthenticateListener() {
        @Override
        public void onStarted() {
            setProgressText(getStringSafe(R.string.delete_account));
        }

        @Override
        public void onSucceeded(Object result) {
            // The account is dropped only after the credentials check succeeds; the drop
            // listener's onStart does nothing.
            DropoutTask.create(appContext, new DropoutTask.DropoutListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(DropoutTask.DropoutResult result) {
                    // Progress ends on either result.
                    cancelSync();
                    if (result == DropoutTask.DropoutResult.SUCCESS) {
                        // the server orders the wipe-out of this device, which its next sync
                        // carries out: its notes go and it is signed out
                        BackgroundSyncService.startAuthSync(appContext);
                        finishActivity();
                    } else {
                        // Any result other than SUCCESS is shown by name after the error text.
                        showError(getStringSafe(R.string.error) + ": " + result);
                    }
                }
            }).execute();
        }

        @Override
        public void onFailed(Exception e) {
            cancelSync();
            showError(ErrorMessages.getMessage(appContext, e));
        }

        @Override
        public void onError(PasswordNotMatch e) {
            // A wrong password, an unknown user and a mismatched account all go through onFailed,
            // so each ends the progress and shows its message.
            onFailed(e);
        }

        @Override
        public void onError(UserNotFound e) {
            onFailed(e);
        }

        @Override
        public void onError(AccountNotMatch e) {
            onFailed(e);
        }

        @Override
        public void onFinished() {
        }
    };
}
