/*
 * Hosts sync and account jobs on top of ForegroundTaskService and offers static checks for whether
 * a sync is needed. Each sign-up, login and relogin entry point builds AuthJobParams with a fresh
 * random UUID, an account type and a mode, and passes it through runJob to runJobNow.
 * performAutoSync goes through startSyncJob instead. Both paths ask the component for a job, wrap
 * it in a JobRunner and hand it to schedule; the runner reports back through postAndWait on the
 * handler set in onCreate. If building or scheduling throws synchronously, reportJobException
 * delivers the failure to the listener instead.
 */
package com.sylalor.colornote.sync;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;

import com.sylalor.colornote.Analytics;
import com.sylalor.colornote.ColorNote;
import com.sylalor.colornote.ColorNoteComponent;
import com.sylalor.colornote.ComponentRegistry;
import com.sylalor.colornote.data.AuthStorage;
import com.sylalor.colornote.data.DatabaseErrorReporter;
import com.sylalor.colornote.data.NoteIntents;
import com.sylalor.colornote.data.NoteQueries;
import com.sylalor.colornote.store.api.SyncConnection;
import com.sylalor.colornote.store.api.SyncConnectionFactory;
import com.sylalor.colornote.store.error.ProcessingException;
import com.sylalor.colornote.store.error.SyncConnectionException;
import com.sylalor.colornote.sync.auth.AuthJobListener;
import com.sylalor.colornote.sync.auth.AuthJobParams;
import com.sylalor.colornote.sync.auth.SyncJobListener;
import com.sylalor.colornote.sync.auth.SyncRequest;
import com.sylalor.colornote.sync.auth.callback.EmailLoginListener;
import com.sylalor.colornote.sync.auth.callback.EmailReloginListener;
import com.sylalor.colornote.sync.auth.callback.ExternalAuthListener;
import com.sylalor.colornote.sync.auth.callback.FacebookAuthListener;
import com.sylalor.colornote.sync.auth.callback.FacebookSignUpListener;
import com.sylalor.colornote.sync.auth.callback.GoogleSignUpListener;
import com.sylalor.colornote.sync.auth.callback.ReloginListener;
import com.sylalor.colornote.util.callback.Callback;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncService extends ForegroundTaskService {
    /**
     * Source of the reporter, handler and component that onCreate copies into the fields below.
     */
    private final ComponentRegistry registry = ComponentRegistry.instance;

    ColorNoteComponent colorNoteComponent;

    /**
     * Kept apart from the superclass's private reporter; used for auth jobs, the database error
     * reporter and reportJobException.
     */
    Reporter reporter2;

    static final Logger logger = Logger.getLogger("ColorNote.SyncService");

    /**
     * Wraps reporter2 with the "SyncService: " prefix and receives SQLiteExceptions from
     * JobRunner's exception handling.
     */
    DatabaseErrorReporter noteDataStore;

    /**
     * Thread on which every job listener callback runs; set in onCreate and cleared in onDestroy.
     */
    Handler handler;

    /**
     * Decides whether a job failure is worth reporting: IOExceptions and four SQLite conditions
     * (corrupt database, disk I/O error, disk full, out of memory) return false, and everything
     * else returns true.
     */
    static boolean isReportableException(Exception e) {
        if (e instanceof IOException) {
            return false;
        }
        if(e instanceof SQLiteException) {
            String sqlExceptionName = e.getClass().getSimpleName();

            // SQLiteException 서브클래스별로 보고 여부를 판정
            int errorCode;
            // Matching uses the simple class name, so a subclass of one of these with a different
            // name falls to the default -1 and counts as reportable. Example: SQLiteFullException
            // maps to 5 and returns false, while SQLiteConstraintException maps to 1 and returns
            // true.
            switch(sqlExceptionName) {
                case "SQLiteDoneException":
                    errorCode = 4;
                    break;
                case "SQLiteAbortException":
                    errorCode = 0;
                    break;
                case "SQLiteAccessPermException":
                    errorCode = 7;
                    break;
                case "SQLiteBindOrColumnIndexOutOfRangeException":
                    errorCode = 8;
                    break;
                case "SQLiteBlobTooBigException":
                    errorCode = 9;
                    break;
                case "SQLiteCantOpenDatabaseException":
                    errorCode = 10;
                    break;
                case "SQLiteConstraintException":
                    errorCode = 1;
                    break;
                case "SQLiteDatabaseCorruptException":
                    errorCode = 2;
                    break;
                case "SQLiteDatabaseLockedException":
                    errorCode = 12;
                    break;
                case "SQLiteDatatypeMismatchException":
                    errorCode = 11;
                    break;
                case "SQLiteDiskIOException":
                    errorCode = 3;
                    break;
                case "SQLiteFullException":
                    errorCode = 5;
                    break;
                case "SQLiteMisuseException":
                    errorCode = 6;
                    break;
                case "SQLiteOutOfMemoryException":
                    errorCode = 13;
                    break;
                case "SQLiteReadOnlyDatabaseException":
                    errorCode = 14;
                    break;
                case "SQLiteTableLockedException":
                    errorCode = 15;
                    break;
                default:
                    errorCode = -1;
            }
            // corrupt database
            if (errorCode == 2) {
                return false;
            }
            // disk I/O error
            if (errorCode == 3) {
                return false;
            }
            // disk full
            if (errorCode == 5) {
                return false;
            }
            // out of memory
            if (errorCode == 13) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the relogin screen directly, or, when background is true, posts a progress
     * notification carrying the same intent instead of starting it.
     */
    public static void launchIntent(Context c, boolean background, String username) {
        Intent intent = NoteIntents.syncReloginIntent(c, username, 1);
        // NEW_TASK is required when an activity is started from a non-activity context such as a
        // service or the application.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (background) {
            ProgressNotifier notifier = ComponentRegistry.instance.getComponent(c).getProgressNotifier();
            notifier.notifyNotification(notifier.createNotification(intent));
        } else {
            c.startActivity(intent);
        }
    }

    public static boolean isSyncNeededSafe(SyncConnection conn) {
        try {
            if (false) {
                throw (ProcessingException) null;
            }
            return isSyncEnabled(conn);
        } catch (ProcessingException e) {
            return false;
        }
    }

    /**
     * Opens a readable connection for the check and closes it in finally whatever the result; a
     * failure to open becomes an IllegalStateException.
     */
    public static boolean checkSyncNeeded(Context context) {
        SyncConnectionFactory checker = ComponentRegistry.instance.getDataComponent(context).getConnectionFactory();
        SyncConnection conn;
        try {
            conn = checker.openReadable();
        } catch (SyncConnectionException e) {
            throw new IllegalStateException(e);
        }
        try {
            return SyncService.isSyncNeededSafe(conn);
        } finally {
            conn.close();
        }
    }

    /**
     * Returns false without querying when no account is active; otherwise returns true when the
     * first row of the count query holds a positive value.
     */
    public static boolean queryNeedSync(SyncConnection conn) throws ProcessingException {
        Account account = new AccountManager().findActiveAccount(conn);
        if (account == null) {
            return false;
        }
        NoteQueries sql = new NoteQueries();
        Cursor c = conn.queryRaw(sql.countSql, new String[]{});
        try {
            if (c.moveToFirst()){
                return c.getInt(0) > 0;
            }
            // An empty result set is treated as a processing failure, not as a count of zero.
            throw new ProcessingException();
        } finally {
            c.close();
        }
    }

    /**
     * Any ProcessingException, including the empty-result case, is logged as SEVERE and read as no
     * sync needed.
     */
    public static boolean needSyncSafe(SyncConnection conn) {
        try {
            return queryNeedSync(conn);
        } catch (ProcessingException e) {
            logger.log(Level.SEVERE, "needSync", e);
            return false;
        }
    }

    /**
     * Same open, check and close sequence as checkSyncNeeded, but over the note count query.
     */
    public static boolean needSync(Context context) {
        SyncConnectionFactory checker = ComponentRegistry.instance.getDataComponent(context).getConnectionFactory();
        SyncConnection conn;
        try {
            conn = checker.openReadable();
        } catch (SyncConnectionException e) {
            throw new IllegalStateException(e);
        }
        try {
            return SyncService.needSyncSafe(conn);
        } finally {
            conn.close();
        }
    }

    /** Notes changed here and not yet synced force the daily sync past its change-based rule. */
    public static boolean shouldForceSync(Context context) {
        return needSync(context);
    }

    /**
     * Runs task on the handler's thread and blocks the caller until the task finishes or the
     * retries run out. The wrapper counts the latch down in finally, so a throwing task still
     * releases the waiter. started lets a timeout report tell a task that never began from one
     * that is still running.
     */
    static void postAndWait(final Runnable task, Handler handler, final String name) {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean started = new AtomicBoolean(false);
        boolean posted = handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        started.set(true);
                        task.run();
                    } finally {
                        latch.countDown();
                    }
                }
            }
        );
        // A refused post returns at once without running the task, and the caller carries on as if
        // it had run.
        if (!posted) {
            ReportBuilder builder = Reporter.buildGlobalEvent();
            builder.error("##post failure: looper may be exiting");
            builder.setParam(name);
            builder.send();
            return;
        }
        // wait up to 3 x 5 seconds, reporting each timeout
        int retry = 0;
        // Trace: retry goes from 0 to 1 before the first wait, so the reports read "1 x 5000", "2
        // x 5000" and "3 x 5000"; after the third timeout 3 < 3 fails and the method returns while
        // the task may still be queued or running.
        while (retry++ < 3) {
            try {
                boolean c = latch.await(5000, TimeUnit.MILLISECONDS);
                if (c) {
                    return;
                }
                ReportBuilder builder = Reporter.buildGlobalEvent();
                builder.error("##timeout " + name);
                builder.setParam(retry + " x 5000 : run = " + started.get());
                builder.send();
            } catch (InterruptedException e) {
                // Interruption ends the wait by rethrowing unchecked, which in JobRunner stops the
                // current stage.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The notification is built first so that schedule can put the service into the foreground
     * with it; the job's result goes to the callback the component returns for request.jobId.
     */
    void startSyncJob(SyncRequest request, SyncJobListener listener, SyncCallback cb,
                      ColorNoteComponent component) {
        Reporter reporter = component.getReporter();
        EventRegistry events = component.getEventRegistry();
        ProgressNotifier notifier = component.getProgressNotifier();
        Notification notification = notifier.buildNotification(0, 0);
        int id = notifier.getNotificationId();
        SyncServiceJob job = component.createSyncJob(request, listener);
        Callback<Object> cb2 = component.getJobCallback(request.jobId);
        Runnable task = SyncService.createJobRunnable(job, handler, reporter, noteDataStore, events, cb2);
        schedule(id, notification, task, cb);
    }

    static Runnable createJobRunnable(final SyncServiceJob job, final Handler handler,
                                      final Reporter reporter, final DatabaseErrorReporter dbReporter,
                                      final EventRegistry events,
                                      final Callback<Object> callback) {
        return new JobRunner(job, handler, reporter, dbReporter, callback, events);
    }

    /**
     * Used when a job could not even be scheduled. The three posts run in order on the handler
     * thread, so the listener sees onStarted, then onFailed with the recorded error, then
     * onFinished.
     */
    void reportJobException(final Exception e, final SyncServiceJob.JobListener listener) {
        // The report is sent synchronously on the calling thread; the three posts below are not
        // waited for.
        ReportBuilder builder = reporter2.buildEvent();
        builder.error("Sync Problem");
        builder.setThrowable(e);
        builder.send();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStarted();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The error is recorded with the current time just before the listener is told of
                // it.
                AuthStorage.recordSyncError(SyncService.this, System.currentTimeMillis(), e);
                listener.onFailed(e);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFinished();
            }
        });
    }


    public void signUpWithFacebook(AccessToken data, FacebookSignUpListener listener) {
        UUID uuid = UUID.randomUUID();
        AuthJobParams request = new AuthJobParams(uuid, AccountType.FACEBOOK, AuthMode.SIGNUP, data);
        this.runJob(request, listener);
    }

    public void performAutoSync(SyncRequest request, SyncJobListener listener) {
        // record which trigger started the automatic sync
        if ("daily".equals(request.syncType)) {
            // Only the six listed sync types send an analytics event; any other value sends none,
            // and the sync still starts.
            Analytics.sendEvent(getApplicationContext(), "SYNC",
                "AUTO_SYNC", "Type", "Daily");
        } else if ("power".equals(request.syncType)) {
            Analytics.sendEvent(getApplicationContext(), "SYNC", "AUTO_SYNC",
                "Type", "Power");
        } else if ("launch".equals(request.syncType)) {
            Analytics.sendEvent(getApplicationContext(), "SYNC", "AUTO_SYNC",
                "Type", "Launch");
        } else if ("exit".equals(request.syncType)) {
            Analytics.sendEvent(getApplicationContext(), "SYNC", "AUTO_SYNC", "Type", "Exit");
        } else if ("launch_widget".equals(request.syncType)) {
            Analytics.sendEvent(getApplicationContext(), "SYNC", "AUTO_SYNC", "Type", "LaunchWidget");
        } else if ("exit_widget".equals(request.syncType)) {
            Analytics.sendEvent(getApplicationContext(), "SYNC", "AUTO_SYNC", "Type", "ExitWidget");
        }

        ColorNoteComponent component = colorNoteComponent;
        try {
            startSyncJob(request, listener, null, component);
        } catch (Exception e) {
            // Only exceptions thrown while building or scheduling land here, since failures inside
            // a running job are handled by JobRunner; because the runner never ran, SyncJobEnd is
            // dispatched here instead of in its finally.
            this.reportJobException(e, listener);
            component.getEventRegistry().dispatch(SyncEventType.SyncJobEnd, request.jobId);
        }
    }

    /**
     * Unlike startSyncJob, the runner gets no result callback and uses reporter2; callback goes
     * only to schedule.
     */
    void runJobNow(AuthJobParams request, ColorNoteComponent component, AuthJobListener config,
                   SyncCallback callback) {
        EventRegistry events = component.getEventRegistry();
        ProgressNotifier notifier = component.getProgressNotifier();
        int id = notifier.getNotificationId();
        Notification notification = notifier.buildNotification(0, 0);
        SyncServiceJob job = component.createAuthJob(request, config);
        Runnable task = SyncService.createJobRunnable(job, handler, reporter2, noteDataStore, events, null);
        schedule(id, notification, task, callback);
    }

    /**
     * As in performAutoSync, a synchronous failure goes to reportJobException, but this path
     * dispatches no SyncJobEnd.
     */
    public void runJob(AuthJobParams request, AuthJobListener config) {
        try {
            runJobNow(request, colorNoteComponent, config, null);
        } catch (Exception e) {
            this.reportJobException(e, config);
        }
    }

    public void loginWithFacebook(AccessToken data, FacebookAuthListener listener) {
        UUID uuid = UUID.randomUUID();
        AuthJobParams request = new AuthJobParams(uuid, AccountType.FACEBOOK, AuthMode.LOGIN, data);
        runJob(request, listener);
    }

    public void loginWithGoogle(GoogleToken taggedSyncRecord, ExternalAuthListener listener) {
        UUID uuid = UUID.randomUUID();
        AuthJobParams request = new AuthJobParams(uuid, AccountType.GOOGLE, AuthMode.LOGIN, taggedSyncRecord);
        runJob(request, listener);
    }

    public void loginWithEmail(String username, String password, EmailLoginListener listener) {
        UUID uuid = UUID.randomUUID();
        EmailCredential credential = new EmailCredential(username, password);
        AuthJobParams request = new AuthJobParams(uuid, AccountType.EMAIL, AuthMode.LOGIN, credential);
        runJob(request, listener);
    }

    public void reloginWithEmail(String password, EmailReloginListener listener) {
        UUID uuid = UUID.randomUUID();
        // Relogin supplies only the password; the username is left null.
        EmailCredential credential = new EmailCredential(null, password);
        AuthJobParams request = new AuthJobParams(uuid, AccountType.EMAIL, AuthMode.RELOGIN, credential);
        this.runJob(request, listener);
    }

    public void reloginWithFacebook(AccessToken data, ReloginListener listener) {
        UUID uuid = UUID.randomUUID();
        AuthJobParams request = new AuthJobParams(uuid, AccountType.FACEBOOK, AuthMode.RELOGIN, data);
        runJob(request, listener);
    }


    public void reloginWithGoogle(GoogleToken taggedSyncRecord, ReloginListener listener) {
        UUID uuid = UUID.randomUUID();
        AuthJobParams request = new AuthJobParams(uuid, AccountType.GOOGLE, AuthMode.RELOGIN, taggedSyncRecord);
        runJob(request, listener);
    }

    public void signUpWithGoogle(GoogleToken taggedSyncRecord, GoogleSignUpListener listener) {
        UUID uuid = UUID.randomUUID();
        AuthJobParams request = new AuthJobParams(uuid, AccountType.GOOGLE, AuthMode.SIGNUP, taggedSyncRecord);
        runJob(request, listener);
    }

    @Override
    public void onCreate() {
        ColorNote.log("SyncService onCreate()");
        // super.onCreate runs first, so the executor and base reporter exist before the registry
        // values are copied in.
        super.onCreate();
        this.reporter2 = registry.getReporter();
        this.handler = registry.getHandler();
        this.colorNoteComponent = registry.getComponent(this);
        this.noteDataStore = DatabaseErrorReporter.create(this, reporter2, "SyncService: ");
    }

    @Override
    public void onDestroy() {
        ColorNote.log("SyncService onDestroy()");
        this.noteDataStore = null;
        this.colorNoteComponent = null;
        this.handler = null;
        this.reporter2 = null;
        // Fields are cleared before super.onDestroy shuts the executor down; runners created
        // earlier keep their own handler and reporters.
        super.onDestroy();
    }

    public static boolean isSyncEnabled(SyncConnection conn) {
        return false;
    }
}
