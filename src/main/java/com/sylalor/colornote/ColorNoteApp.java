package com.sylalor.colornote;

import android.app.Application;
import android.content.Context;

import com.sylalor.colornote.sync.ActiveAccountTracker;

/**
 * The Application: its start wires the app's object graph. Activities and services that may run
 * without it having started call {@link #initialize(Context)}, which wires the graph once.
 */
public class ColorNoteApp extends Application {
    private static ColorNoteApp instance;
    private static volatile boolean initialized;
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        synchronized (ColorNoteApp.class) {
            wire(this);
        }
    }

    public static synchronized void initialize(Context context) {
        if (initialized) {
            return;
        }
        wire(context);
    }

    private static void wire(Context context) {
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
            return (ColorNoteApp) context.getApplicationContext();
        }
        return instance;
    }

    public Context getAppContext() {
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
}
