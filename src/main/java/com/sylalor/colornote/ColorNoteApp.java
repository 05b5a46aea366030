/*
 * Holds the process's Application instance and wires the object graph: it stores the application
 * context, installs the reporter and builds the ColorNoteComponent. Static helpers then reach the
 * account tracker to answer sign-in and realtime-sync questions. bindSyncService connects callers
 * to SyncService through the application context. Either onCreate or initialize does the wiring,
 * and both hold the class lock. Once initialized is true, initialize does nothing.
 */
package com.sylalor.colornote;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sylalor.colornote.receiver.PowerConnectedReceiver;
import com.sylalor.colornote.sync.Account;
import com.sylalor.colornote.sync.ActiveAccountTracker;
import com.sylalor.colornote.sync.SyncService;
import com.sylalor.colornote.sync.SyncServiceListener;

import lib.android.app.service.ServiceBinder;

/**
 * The Application: its start wires the app's object graph. Activities and services that may run
 * without it having started call {@link #initialize(Context)}, which wires the graph once.
 */
public class ColorNoteApp extends Application {
    private static ColorNoteApp instance;
    /**
     * Volatile, so isInitialized and the tracker checks read the flag without taking the class
     * lock.
     */
    private static volatile boolean initialized;
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Same lock as the static synchronized initialize, so the two never wire at once; onCreate
        // wires even if initialize ran first, replacing the component built then.
        synchronized (ColorNoteApp.class) {
            wire(this);
        }
        // Registered in code from the application object, so the receiver lasts as long as the
        // process.
        registerReceiver(new PowerConnectedReceiver(), new IntentFilter(Intent.ACTION_POWER_CONNECTED));
    }

    public static synchronized void initialize(Context context) {
        if (initialized) {
            return;
        }
        wire(context);
    }

    private static void wire(Context context) {
        // Order matters: the reporter and the component are built from the application context,
        // and initialized is set only after both exist.
        appContext = context.getApplicationContext();
        ApplicationReporter.init(appContext);
        ComponentRegistry.instance.init(appContext);
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static ColorNoteApp getInstance() {
        return instance;
    }

    public static ColorNoteApp getInstance(Context context) {
        if (instance == null) {
            // Before onCreate has run, the application context is cast to this class instead.
            return (ColorNoteApp) context.getApplicationContext();
        }
        return instance;
    }

    public Context getAppContext() {
        // Falls back to the framework's application context until wiring has stored one.
        return appContext != null ? appContext : getApplicationContext();
    }

    /** True when this object is the process's Application, started through onCreate. */
    public boolean isColorNote() {
        return instance == this;
    }

    /** True once the object graph is wired in this process. */
    public boolean isActive() {
        return initialized;
    }

    /** The sync side of the object graph. */
    public static ColorNoteComponent getSyncComponents(Context context) {
        return ComponentRegistry.instance.getComponent(context);
    }

    /** Null until the object graph is wired. */
    public static ActiveAccountTracker getAccountTracker(Context context) {
        if (!initialized) {
            return null;
        }
        return getSyncComponents(context).getAccountTracker();
    }

    public static boolean isSignedIn(Context context) {
        ActiveAccountTracker tracker = getAccountTracker(context);
        return tracker != null && tracker.isSignedIn();
    }

    /** Sync can run: an account is signed in. */
    public static boolean isSyncAvailable(Context context) {
        return isSignedIn(context);
    }

    /** The signed-in account has realtime sync on: each saved note syncs at once. */
    public static boolean isRealtimeSyncEnabled(Context context) {
        // isSignedIn has already shown that the tracker is non-null before it is fetched again.
        Account account = isSignedIn(context) ? getAccountTracker(context).getActiveAccount() : null;
        return account != null && account.accountState.common.realtimeSyncEnable;
    }

    /**
     * Binds the sync service to the application and hands it to the listener once connected;
     * false when it cannot be bound. The tag names the caller in the log.
     */
    public boolean bindSyncService(final SyncServiceListener listener, final String tag) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ColorNote.log(tag + ": SyncService connected");
                // The binder must be a ServiceBinder whose service is a SyncService.
                listener.onServiceConnected((SyncService) ((ServiceBinder) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                ColorNote.log(tag + ": SyncService disconnected");
            }
        };
        // Bound through the application context, so the binding does not depend on any activity's
        // lifetime; BIND_AUTO_CREATE starts the service when needed.
        Context context = getAppContext();
        return context.bindService(new Intent(context, SyncService.class), connection,
                Context.BIND_AUTO_CREATE);
    }
}
