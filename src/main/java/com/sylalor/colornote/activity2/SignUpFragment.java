/*
 * Offers sign-up to the sync service with a Facebook or Google account token, chosen by the
 * integer mode in the fragment arguments. onAttach reads the mode and, for modes 2 and 3, takes
 * the matching token from the hosting sync activity; onCreateView then shows only that provider's
 * button. A click, or the activity calling startFacebookJob or startGoogleJob, starts a
 * SignUpTask, which makes a backup off the UI thread and then hands the token and a listener to
 * the sync service. The listeners show errors in the message view and retry through continueSignUp
 * when the account is already in use. On success they start a background auth sync and finish with
 * RESULT_OK.
 */
package com.sylalor.colornote.activity2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ErrorMessages;
import com.sylalor.colornote.Analytics;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.activity.SyncActivity;
import com.sylalor.colornote.compat.Toaster;
import com.sylalor.colornote.data.BackupPaths;
import com.sylalor.colornote.data.RemoteConfig;
import com.sylalor.colornote.service.BackgroundSyncService;
import com.sylalor.colornote.sync.AccessToken;
import com.sylalor.colornote.sync.GoogleToken;
import com.sylalor.colornote.sync.errors.AlreadyInUse;
import com.sylalor.colornote.sync.errors.ExternalAuthFailed;
import com.sylalor.colornote.sync.auth.callback.FacebookSignUpListener;
import com.sylalor.colornote.sync.auth.callback.GoogleSignUpListener;
import com.sylalor.colornote.view.DebouncedClickListener;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

public class SignUpFragment extends BaseSyncFragment implements SyncActivity.SyncLoginListener {
    TextView messageView;

    Button googleButton;
    Button facebookButton;

    /**
     * Tokens taken from the sync activity in onAttach; a non-null one makes the matching button
     * start sign-up directly instead of going through the provider's login.
     */
    GoogleToken googleJob;
    AccessToken facebookJob;

    /**
     * 0 by default; 2 selects Facebook and 3 selects Google, both in onAttach and in
     * updateForMode.
     */
    int mode;

    /**
     * Set when continueSignUp runs while sync is not allowed; onStart and onResume retry it, and
     * whichever runs first clears the flag.
     */
    boolean pendingSignUp;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Reset before the arguments are read, so a fragment without arguments falls back to mode
        // 0 and takes no token from the activity.
        mode = 0;
        if (getArguments() != null) {
            mode = getArguments().getInt("EXTRA_MODE", 0);
            if (mode == 2) {
                facebookJob = getSyncActivity().getFacebookJob();
            } else if (mode == 3) {
                googleJob = getSyncActivity().getGoogleJob();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sync_signup, container,
                false);

        facebookButton = (Button) v.findViewById(R.id.fb_signup);
        googleButton = (Button) v.findViewById(R.id.google_signup);

        messageView = (TextView) v.findViewById(R.id.message);

        bindClickListeners(v);

        // Called after the buttons are looked up because it changes their visibility; for mode 0
        // or any other value it leaves both buttons as the layout declares them and shows no
        // message.
        updateForMode(mode);

        // without the Facebook app, Facebook sign-up is only offered when the config allows it
        if (!RemoteConfig.getInstance(appContext).allowFacebookWithoutApp()
                && !ViewUtils.isPackageInstalled(appContext,
                        "com.facebook.katana")) {
            facebookButton.setEnabled(false);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both onStart and onResume check the flag; if sync is still not allowed, continueSignUp
        // sets it again, so the retry repeats at the next start or resume.
        if (pendingSignUp) {
            pendingSignUp = false;
            continueSignUp();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (pendingSignUp) {
            pendingSignUp = false;
            continueSignUp();
        }
    }

    /**
     * Reached from either listener's AlreadyInUse callback and from the lifecycle retries; hands
     * control to the sync activity's already-in-use handling only while isSyncAllowed is true, and
     * otherwise waits for the next onStart or onResume.
     */
    void continueSignUp() {
        if ( !isSyncAllowed() ) {
            pendingSignUp = true;
            return;
        }
        getSyncActivity().onAccountAlreadyInUse();
    }

    // mode 2 shows the Facebook button, mode 3 the Google button
    public void updateForMode(int mode) {
        switch (mode) {
        case 2:
            showMessage(
                    getString(R.string.msg_signup_with_facebook_acccount),
                    false, false);
            googleButton.setVisibility(View.GONE);
            facebookButton.setVisibility(View.VISIBLE);
            break;
        case 3:
            showMessage(getString(R.string.msg_signup_with_google_acccount),
                    false, false);
            googleButton.setVisibility(View.VISIBLE);
            facebookButton.setVisibility(View.GONE);
            break;
        }

    }

    /**
     * Builds the text as the localized message, a colon, the exception's simple class name, a
     * newline and the exception's own message, then shows it in red and as a long toast; a null
     * exception message appears as the text null.
     */
    private void showError(Exception e) {
        showMessage(ErrorMessages.getErrorMessage(appContext, e) + ": "
                + e.getClass().getSimpleName() + "\n" + e.getMessage(), true,
                true);
        e.printStackTrace();
    }

    private void hideMessage() {
        messageView.setVisibility(View.GONE);
    }

    private void bindClickListeners(View v) {
        facebookButton.setOnClickListener(clickListener);
        googleButton.setOnClickListener(clickListener);
        v.findViewById(R.id.tos).setOnClickListener(clickListener);
    }

    /**
     * The message view is made visible on every call; error text is drawn red and other text
     * white, and a long toast repeats the text only when toast is true.
     */
    private void showMessage(String msg, boolean toast, boolean error) {
        messageView.setVisibility(View.VISIBLE);
        if (error)
            messageView.setTextColor(0xffDD0000);
        else
            messageView.setTextColor(0xffFFFFFF);
        messageView.setText(msg);

        if (toast) {
            Toaster.createToastWithText(getSyncActivity(), msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the two sign-up buttons and the terms link; when runOrDefer returns false the click
     * is not acted on here.
     */
    View.OnClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            if (!runOrDefer(this, v))
                return;
            int id = v.getId();
            if (id == R.id.fb_signup) {

                // With a job present the sign-up runs via SignUpTask, which makes a backup first;
                // without a job any open dialogs are dismissed and Facebook's login gives one.
                if (facebookJob != null) {
                    // With no application context the task cannot be built, so only an error
                    // report is sent and the click has no visible effect.
                    if (appContext != null) {
                        new SignUpTask(appContext, facebookJob).execute();
                    } else {
                        ReportBuilder r = Reporter.newReport();
                        r.error("SyncSignUp: mAppContext is null (onClick fb_signup)");
                        r.send();
                    }
                } else {
                    dismissDialogs();
                    getSyncActivity().startFacebookSignIn();
                }
            } else if (id == R.id.google_signup) {
                if (googleJob != null) {
                    if (appContext != null) {
                        new SignUpTask(appContext, googleJob).execute();
                    } else {
                        ReportBuilder r = Reporter.newReport();
                        r.error("SyncSignUp: mAppContext is null (onClick google_signup)");
                        r.send();
                    }
                } else {
                    // Without a token, the Google path opens the dialog keyed by
                    // R.string.signup_with_google instead of starting sign-up.
                    showDialog(null, R.string.signup_with_google);
                }
            } else if (id == R.id.tos) {
                // The terms page opens in whatever app handles ACTION_VIEW; if no app can handle
                // it, a long toast says that no web browser was found.
                try {
                    Intent vw = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.app.example/help/tos.html"));
                    startActivity(vw);
                } catch (ActivityNotFoundException ex) {
                    Toaster.createToastFromResource(getActivity(),
                            R.string.error_could_not_find_web_browser,
                            Toast.LENGTH_LONG).show();
                }
            }
        }

    };

    /**
     * Callbacks from the sync service for a Facebook sign-up; the Google listener below behaves
     * the same way.
     */
    private final FacebookSignUpListener facebookListener = new FacebookSignUpListener() {
        @Override
        public void onStart() {
            notifySyncStart();
        }

        @Override
        public void onError(ExternalAuthFailed e) {
            showError(e);
        }

        @Override
        public void onFailed(Exception e) {
            showError(e);
        }

        @Override
        public void onError(AlreadyInUse e) {
            // An account already in use is not shown as an error: control goes to continueSignUp,
            // which may wait until sync is allowed.
            continueSignUp();
        }

        @Override
        public void onSucceeded(Object r) {
            // Starts a background sync for the new account, then closes with RESULT_OK so the
            // caller can tell that sign-up succeeded.
            BackgroundSyncService.startAuthSync(appContext);
            finishWithResult(Activity.RESULT_OK);
        }

        @Override
        public void onSigningUp() {
            // Shows the sign-up toast and hides the message view, so an earlier error or prompt no
            // longer shows while signing up.
            showToast(getStringSafe(R.string.sign_up));
            hideMessage();
        }

    };

    /**
     * Called through SyncActivity.SyncLoginListener with a Facebook token; the task is built only
     * inside the Runnable given to runWhenServiceReady, since its onPostExecute calls
     * getSyncService().
     */
    @Override
    public void startFacebookJob(final AccessToken job) {
        runWhenServiceReady(new Runnable() {
            @Override
            public void run() {
                if (appContext != null) {
                    new SignUpTask(appContext, job).execute();
                } else {
                    ReportBuilder r = Reporter.newReport();
                    r.error("SyncSignUp: mAppContext is null (doFacebookJob)");
                    r.send();
                }
            }

        });
    }

    /**
     * Same handling as facebookListener, used for Google sign-ups started by SignUpTask.
     */
    private final GoogleSignUpListener googleListener = new GoogleSignUpListener() {
        @Override
        public void onStart() {
            notifySyncStart();
        }

        @Override
        public void onError(ExternalAuthFailed e) {
            showError(e);
        }

        @Override
        public void onFailed(Exception e) {
            showError(e);
        }

        @Override
        public void onError(AlreadyInUse e) {
            continueSignUp();
        }

        @Override
        public void onSucceeded(Object r) {
            BackgroundSyncService.startAuthSync(appContext);
            finishWithResult(Activity.RESULT_OK);
        }

        @Override
        public void onSigningUp() {
            showToast(getStringSafe(R.string.sign_up));
            hideMessage();
        }

    };

    /**
     * Google counterpart of startFacebookJob, which builds a SignUpTask for the token inside
     * runWhenServiceReady.
     */
    @Override
    public void startGoogleJob(final GoogleToken job) {
        runWhenServiceReady(new Runnable() {
            @Override
            public void run() {
                if (appContext != null) {
                    new SignUpTask(appContext, job).execute();
                } else {
                    ReportBuilder r = Reporter.newReport();
                    r.error("SyncSignUp: mAppContext is null (doGoogleJob)");
                    r.send();
                }
            }

        });
    }

    /**
     * Makes a backup on a worker thread, then on the UI thread starts the sign-up for whichever
     * token it was built with. Its googleJob and facebookJob fields shadow the fragment's fields
     * of the same names, so the token used is always the one passed to the constructor.
     */
    private class SignUpTask extends AsyncTask<String, Integer, Long> {

        private final Context context;
        private final GoogleToken googleJob;
        private final AccessToken facebookJob;
        /**
         * 2 for Facebook and 3 for Google, the same numbers as the fragment's mode; each
         * constructor sets it together with its own token and sets the other token to null.
         */
        private final int jobType;

        SignUpTask(Context context, AccessToken record) {
            this.context = context;
            this.jobType = 2;
            this.facebookJob = record;
            this.googleJob = null;
        }

        SignUpTask(Context context, GoogleToken record) {
            this.context = context;
            this.jobType = 3;
            this.facebookJob = null;
            this.googleJob = record;
        }

        @Override
        protected void onPreExecute() {
            showToast(getStringSafe(R.string.backup));
        }

        @Override
        protected Long doInBackground(String... params) {
            // The backup always runs before any sign-up request; the returned 0L is not read by
            // onPostExecute.
            BackupPaths.createBackup(context);
            return 0L;
        }

        @Override
        protected void onPostExecute(Long result) {
            // If the activity is closing by the time the backup ends, no sign-up is started and no
            // listener fires.
            if (syncActivity.isClosing()) {
                return;
            }

            notifySyncStart();
            if (jobType == 2) {
                // Only a null token passed to the constructor can trip this check, since the
                // constructor sets jobType and the token together.
                if (facebookJob == null)
                    throw new IllegalStateException();
                // The analytics event is logged before the request, so it counts attempts, not
                // successful sign-ups.
                Analytics.logEvent(context, "SYNC", "SIGNUP", "Method", "Facebook");
                getSyncService().signUpWithFacebook(facebookJob, facebookListener);

            } else if (jobType == 3) {
                if (googleJob == null)
                    throw new IllegalStateException();
                Analytics.logEvent(context, "SYNC", "SIGNUP", "Method", "Google");
                getSyncService().signUpWithGoogle(googleJob, googleListener);
            }

        }

    }

}
