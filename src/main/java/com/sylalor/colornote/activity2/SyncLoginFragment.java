/*
 * Runs the sync sign-in screen and turns what the user enters into e-mail, Google or Facebook
 * sign-in or re-login calls on the sync service. Button clicks pass through one debounced
 * listener, which checks the e-mail fields or opens the external flows. Google and Facebook tokens
 * enter through signInWithGoogle and signInWithFacebook, which onResume also calls for a pending
 * token. Every successful authentication leads to doSync, which either starts a background auth
 * sync or runs a foreground sync and finishes the activity. reloginAccount, set in onCreateView,
 * chooses re-login over login everywhere, and proceedPending, read in onAttach and cleared in
 * onResume, lets a pending external sign-in continue once.
 */
package com.sylalor.colornote.activity2;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.Analytics;
import com.sylalor.colornote.ErrorMessages;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.activity.SyncActivity;
import com.sylalor.colornote.compat.Toaster;
import com.sylalor.colornote.data.RemoteConfig;
import com.sylalor.colornote.service.BackgroundSyncService;
import com.sylalor.colornote.sync.Account;
import com.sylalor.colornote.sync.AccountType;
import com.sylalor.colornote.sync.AccessToken;
import com.sylalor.colornote.sync.GoogleToken;
import com.sylalor.colornote.sync.auth.SyncJobListener;
import com.sylalor.colornote.sync.auth.SyncRequest;
import com.sylalor.colornote.sync.auth.callback.EmailLoginListener;
import com.sylalor.colornote.sync.auth.callback.EmailReloginListener;
import com.sylalor.colornote.sync.auth.callback.ExternalAuthListener;
import com.sylalor.colornote.sync.auth.callback.FacebookAuthListener;
import com.sylalor.colornote.sync.auth.callback.ReloginListener;
import com.sylalor.colornote.sync.errors.AccountNotMatch;
import com.sylalor.colornote.sync.errors.AuthRequired;
import com.sylalor.colornote.sync.errors.ExternalAuthFailed;
import com.sylalor.colornote.sync.errors.PasswordNotMatch;
import com.sylalor.colornote.sync.errors.UnsupportedClientVersion;
import com.sylalor.colornote.sync.errors.UserNotFound;
import com.sylalor.colornote.view.DebouncedClickListener;

import java.util.UUID;

public class SyncLoginFragment extends BaseSyncFragment implements SyncActivity.SyncLoginListener {

    /**
     * View references are filled in onCreateView; hideMessage, showMessage and the click handler
     * dereference them, so none of these may run before the view exists.
     */
    EditText emailEdit;
    EditText passwordEdit;
    TextView messageView;
    TextView persistentMessageView;
    View emailContainer;
    View facebookSignInButton;
    View googleSignInButton;
    TextView emailSignInToggle;

    /**
     * Copied from the EXTRA_PROCEED argument in onAttach and cleared at the first onResume, so a
     * pending external token is used at most once per attach.
     */
    boolean proceedPending;

    /** On the re-login screen, the account of this device that signs in again; else null. */
    Account reloginAccount;

    /** Listens to an e-mail sign-in, or on the re-login screen to the account's re-login. */
    interface EmailCallback extends EmailLoginListener, EmailReloginListener {
    }

    /** Listens to a Google or Facebook sign-in, or on the re-login screen to a re-login. */
    interface ExternalCallback extends ExternalAuthListener, FacebookAuthListener, ReloginListener {
    }

    /**
     * One listener serves all five clickable views and dispatches on the view id; when runOrDefer
     * returns false, the click is dropped here and nothing else in the handler runs.
     */
    View.OnClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            if (!runOrDefer(this, v)) {
                return;
            }

            // An error from an earlier attempt is hidden before each new action, so a stale
            // message never sits beside a new result.
            hideMessage();

            switch (v.getId()) {
                case R.id.btn_sign_up:
                    getSyncActivity().showSignUp();
                    break;
                case R.id.colornote_signin:
                    String username = emailEdit.getText().toString();
                    String password = passwordEdit.getText().toString();
                    // Emptiness is checked before format: an empty e-mail with password "x" gets
                    // the enter-username-and-password message, not the invalid-e-mail one.
                    if (username.length() == 0 || password.length() == 0) {
                        showMessage(getStringSafe(R.string.msg_enter_username_password), true);
                        return;
                    }

                    if (!ViewUtils.isValidEmail(username)) {
                        showMessage(getStringSafe(R.string.msg_enter_valid_email), true);
                        return;
                    }

                    // The event is recorded only after both checks pass, so rejected input is
                    // never counted as a sign-in.
                    Analytics.trackEvent(appContext, "SYNC", "SIGNIN", "Method",
                            "Email");
                    // On an e-mail re-login only the password is sent, because the e-mail field
                    // was filled from the account and locked in onCreateView; a re-login account
                    // of another authority falls through to a normal e-mail login.
                    if (reloginAccount != null && reloginAccount.getAuthority() == AccountType.EMAIL) {
                        getSyncService().reloginWithEmail(password, syncCallback);
                        break;
                    }
                    getSyncService().loginWithEmail(
                            username,
                            password, syncCallback);
                    break;
                case R.id.fb_signin:
                    // Any open dialog is dismissed before the activity takes over with the
                    // Facebook flow.
                    dismissDialogs();
                    getSyncActivity().startFacebookSignIn();
                    break;
                case R.id.google_signin:
                    // On the re-login screen the Google dialog gets a hint built from the account;
                    // for a fresh login the hint is null.
                    showDialog(reloginAccount != null ? SyncStatusFragment.googleHint(reloginAccount) : null,
                            R.string.login_with_google);
                    break;
                case R.id.email_signin:
                    // Two states: collapsed (e-mail fields hidden, faded "more" text without icon,
                    // external buttons shown, matching the start state from onCreateView) and
                    // expanded (e-mail fields shown, full alpha with icon, external buttons
                    // hidden).
                    if (emailContainer.getVisibility() == View.VISIBLE) {
                        emailContainer.setVisibility(View.GONE);
                        emailSignInToggle.setText(R.string.more);
                        emailSignInToggle.setCompoundDrawables(null, null, null, null);
                        emailSignInToggle.setAlpha(0.5f);
                        facebookSignInButton.setVisibility(View.VISIBLE);
                        googleSignInButton.setVisibility(View.VISIBLE);
                    } else {
                        emailContainer.setVisibility(View.VISIBLE);
                        emailSignInToggle.setText(R.string.login_with_email);
                        int pixel = ViewUtils.dpToPx(appContext, 20);
                        // setCompoundDrawables draws a drawable with the bounds it already has, so
                        // the icon gets a square of 20 dp in pixels before it is attached.
                        Drawable drawable = getResources().getDrawable(R.drawable.signin_email);
                        drawable.setBounds(0, 0, pixel, pixel);
                        emailSignInToggle.setCompoundDrawables(drawable, null, null, null);
                        emailSignInToggle.setAlpha(1f);
                        facebookSignInButton.setVisibility(View.GONE);
                        googleSignInButton.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds a message from the localized error text, the exception's simple class name and its
     * message, e.g. "<text>: UserNotFound\n<detail>", and shows it in the view and as a long
     * toast.
     */
    private void showError(Exception e) {
        String message = ErrorMessages.getMessage(appContext, e) + ": "
                + e.getClass().getSimpleName() + "\n" + e.getMessage();
        showMessage(message, true);
        e.printStackTrace();
    }

    private void doSync() {
        // The null check comes first so getSyncActivity is never reached on a detached fragment;
        // in the background case no listener is attached and this fragment does not follow the
        // job.
        if (getActivity() == null || getSyncActivity().shouldSyncInBackground()) {
            BackgroundSyncService.startAuthSync(appContext);
            return;
        }

        // The fresh job id is kept in syncJobId until onFinished clears it.
        syncJobId = UUID.randomUUID();
        SyncRequest syncRequest = new SyncRequest(syncJobId, "auth_foreground", "SyncLogIn.doSync()", false);
        getSyncService().performAutoSync(syncRequest, new SyncJobListener() {
            @Override
            public void onFailed(Exception e) {
                showError(e);
                // A failed foreground sync still closes the activity, after the error has been
                // shown.
                finishActivity();
            }

            @Override
            public void onStarted() {
                hideMessage();
                // Only the progress text needs the fragment to be attached; hiding the message
                // runs in either case.
                if (isAdded()) {
                    setSyncProgressText(getStringSafe(R.string.sync));
                }
            }

            @Override
            public void onFinished() {
                syncJobId = null;
                // Clearing the id before cancelSync means the finished job is no longer treated as
                // the current one.
                cancelSync();
            }

            @Override
            public void onSucceeded(Object result) {
                // Progress is forced to 100 before the activity closes on success.
                setProgress(100);
                finishActivity();
            }

            // AuthRequired and UnsupportedClientVersion have empty handlers, so this listener
            // shows nothing for them.
            @Override
            public void onError(AuthRequired error) {
            }

            @Override
            public void onError(UnsupportedClientVersion error) {
            }
        });
    }

    /**
     * Shared by e-mail login and e-mail re-login: on success doSync starts the sync, so a sync
     * only follows a completed authentication, and onFinished calls notifySyncStart.
     */
    EmailCallback syncCallback = new EmailCallback() {
        @Override
        public void onSucceeded(Object result) {
            doSync();
        }

        @Override
        public void onStarted() {
            hideMessage();
            if (isAdded()) {
                setProgressText(getStringSafe(R.string.authenticating));
            }
        }

        @Override
        public void onFailed(Exception e) {
            showError(e);
        }

        @Override
        public void onFinished() {
            notifySyncStart();
        }

        @Override
        public void onError(PasswordNotMatch error) {
            // A wrong password may come with a suggested authority: FACEBOOK or GOOGLE points the
            // user to that button, and any other value gives the plain incorrect-password message.
            AccountType authSuggest = error.getAuthSuggest();
            if (authSuggest == AccountType.FACEBOOK) {
                showMessage(getStringSafe(R.string.msg_sign_in_with_facebook), true);
            } else if (authSuggest == AccountType.GOOGLE) {
                showMessage(getStringSafe(R.string.msg_sign_in_with_google), true);
            } else {
                showMessage(getStringSafe(R.string.msg_incorrect_password), true);
            }
        }

        @Override
        public void onError(UserNotFound error) {
            // For e-mail an unknown user only gets a message; the Google and Facebook callbacks
            // open sign-up instead.
            showMessage(getStringSafe(R.string.msg_incorrect_username), true);
        }

        @Override
        public void onError(AccountNotMatch error) {
            showError(error);
        }
    };

    private void hideMessage() {
        messageView.setVisibility(View.GONE);
    }

    /**
     * The Google and Facebook buttons and the toggle come from fields; the sign-in and sign-up
     * buttons are looked up in the passed view.
     */
    private void bindClickListeners(View view) {
        facebookSignInButton
                .setOnClickListener(clickListener);
        googleSignInButton
                .setOnClickListener(clickListener);
        emailSignInToggle
                .setOnClickListener(clickListener);
        view.findViewById(R.id.colornote_signin)
                .setOnClickListener(clickListener);
        view.findViewById(R.id.btn_sign_up)
                .setOnClickListener(clickListener);
    }

    /**
     * The inline message stays until hideMessage or onResume hides it; with toast true the same
     * text is also shown as a long toast on syncActivity.
     */
    private void showMessage(String message, boolean toast) {
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
        if (toast) {
            Toaster.createToastWithText(syncActivity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Nothing in this class hides the persistent message, so it stays for the life of the view.
     */
    private void showPersistentMessage(String message) {
        persistentMessageView.setVisibility(View.VISIBLE);
        persistentMessageView.setText(message);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Without arguments proceedPending stays false and no pending sign-in is continued.
        if (getArguments() != null) {
            proceedPending = getArguments().getBoolean("EXTRA_PROCEED", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_sync_login, container, false);

        emailEdit = (EditText) view.findViewById(R.id.edit_email);
        passwordEdit = (EditText) view.findViewById(R.id.edit_password);
        messageView = (TextView) view.findViewById(R.id.message);
        persistentMessageView = (TextView) view.findViewById(R.id.persistent_message);
        emailContainer = view.findViewById(R.id.email_container);
        facebookSignInButton = view.findViewById(R.id.fb_signin);
        googleSignInButton = view.findViewById(R.id.google_signin);

        emailSignInToggle = (TextView) view.findViewById(R.id.email_signin);
        // Starts collapsed, with the same text, icon and alpha as the collapse branch of the click
        // handler, so the toggle's two states stay in step.
        emailSignInToggle.setText(R.string.more);
        emailSignInToggle.setCompoundDrawables(null, null, null, null);
        emailSignInToggle.setAlpha(0.5f);

        bindClickListeners(view);

        if (getArguments() != null && getArguments().getBoolean("EXTRA_RELOGIN", false)) {
            // The active account may be null even with EXTRA_RELOGIN set; the screen then behaves
            // as a normal login.
            reloginAccount = getSyncManager().getActiveAccount();
        }
        // the e-mail of an account that signs in again is known: only its password is asked
        if (reloginAccount != null && reloginAccount.getAuthority() == AccountType.EMAIL) {
            emailEdit.setText(reloginAccount.findPreferredEmail());
            emailEdit.setEnabled(false);
        }

        // Facebook is disabled only when both hold: the remote config does not report outside
        // China and the "com.facebook.katana" package is not installed.
        if (!RemoteConfig.getInstance(appContext).isOutsideChina() && !ViewUtils.isPackageInstalled(appContext, "com.facebook.katana")) {
            facebookSignInButton.setEnabled(false);
        }

        if (getArguments() != null) {
            if (getArguments().getBoolean("EXTRA_SHOW_SIGN_IN_REQUIRED", false)) {
                // The sign-in-required notice uses the persistent view, so it is not cleared by
                // hideMessage like other messages.
                showPersistentMessage(getString(R.string.msg_sign_in_required));
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any transient message is cleared on every resume.
        messageView.setVisibility(View.GONE);

        // Continue a pending external sign-in once, if requested by the arguments
        if (proceedPending) {
            // Arguments are non-null here, because proceedPending can only become true in onAttach
            // when they exist; a pending Google token wins over a Facebook one.
            if (getArguments().getBoolean("EXTRA_PROCEED", false)) {
                if (getSyncActivity().getPendingGoogleAuth() != null) {
                    signInWithGoogle(getSyncActivity().getPendingGoogleAuth());
                } else if (getSyncActivity().getPendingFacebookAuth() != null) {
                    signInWithFacebook(getSyncActivity().getPendingFacebookAuth());
                }
            }

            // Cleared even when no token was pending, so later resumes never retry.
            proceedPending = false;
        }
    }

    @Override
    public void signInWithGoogle(final GoogleToken b) {
        // The sign-in runs through runWhenServiceReady rather than directly, and the token is
        // captured for the deferred Runnable.
        runWhenServiceReady(new Runnable() {
            @Override
            public void run() {
                Analytics.trackEvent(appContext, "SYNC", "SIGNIN", "Method",
                        "Google");
                loginWithGoogle(b, new ExternalCallback() {
                    @Override
                    public void onSucceeded(Object result) {
                        doSync();
                    }

                    @Override
                    public void onStarted() {
                        hideMessage();
                        if (isAdded()) {
                            setProgressText(getStringSafe(R.string.authenticating));
                        }
                    }

                    @Override
                    public void onFailed(Exception e) {
                        showError(e);
                    }

                    @Override
                    public void onFinished() {
                        notifySyncStart();
                    }

                    @Override
                    public void onError(UserNotFound error) {
                        // A Google account with no user on the server is sent to sign-up rather
                        // than shown an error.
                        getSyncActivity().showSignUp();
                    }

                    @Override
                    public void onError(ExternalAuthFailed error) {
                        showError(error);
                    }

                    @Override
                    public void onError(AccountNotMatch error) {
                        showError(error);
                    }
                });
            }
        });

    }

    @Override
    public void signInWithFacebook(final AccessToken b) {
        runWhenServiceReady(new Runnable() {
            @Override
            public void run() {
                Analytics.trackEvent(appContext, "SYNC", "SIGNIN", "Method",
                        "Facebook");
                // Same callback shape as Google: success starts doSync, an unknown user opens
                // sign-up and other failures show the error text.
                loginWithFacebook(b, new ExternalCallback() {

                    @Override
                    public void onSucceeded(Object result) {
                        doSync();
                    }

                    @Override
                    public void onStarted() {
                        hideMessage();
                        if (isAdded()) {
                            setProgressText(getStringSafe(R.string.authenticating));
                        }
                    }

                    @Override
                    public void onFailed(Exception e) {
                        showError(e);
                    }

                    @Override
                    public void onFinished() {
                        notifySyncStart();
                    }

                    @Override
                    public void onError(UserNotFound error) {
                        // As with Google, an unknown Facebook user is taken to sign-up.
                        getSyncActivity().showSignUp();
                    }

                    @Override
                    public void onError(ExternalAuthFailed error) {
                        showError(error);
                    }

                    @Override
                    public void onError(AccountNotMatch error) {
                        showError(error);
                    }
                });
            }
        });

    }

    /** On the re-login screen the Google sign-in is a re-login of the account. */
    private void loginWithGoogle(GoogleToken record, ExternalCallback listener) {
        // Any re-login account sends the token to re-login, whatever its authority, unlike the
        // e-mail path, which also requires the EMAIL authority.
        if (reloginAccount != null) {
            getSyncService().reloginWithGoogle(record, listener);
        } else {
            getSyncService().loginWithGoogle(record, listener);
        }
    }

    /** On the re-login screen the Facebook sign-in is a re-login of the account. */
    private void loginWithFacebook(AccessToken record, ExternalCallback listener) {
        // Same rule as for Google: a set reloginAccount routes the Facebook token to re-login.
        if (reloginAccount != null) {
            getSyncService().reloginWithFacebook(record, listener);
        } else {
            getSyncService().loginWithFacebook(record, listener);
        }
    }
}
