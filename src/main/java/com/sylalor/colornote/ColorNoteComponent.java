/*
 * Holds the shared objects that the sync, licence and notification code needs, all made from one
 * application context. Stateful objects are created lazily under this object's lock and then
 * cached: database connections, sync records, the account tracker, the progress notifier and the
 * licence client. Helpers such as error messages, session loaders, trackers and transports are
 * built new on each call. The event bus and reporter come from ComponentRegistry. Jobs are created
 * with this component, so they reach the same objects.
 */
package com.sylalor.colornote;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylalor.colornote.data.NoteProvider;
import com.sylalor.colornote.data.SyncPrefsWriter;
import com.sylalor.colornote.data.SyncRecordControl;
import com.sylalor.colornote.data.SyncRecordStore;
import com.sylalor.colornote.license.LicenseRpcFactory;
import com.sylalor.colornote.store.api.SyncConnectionFactory;
import com.sylalor.colornote.store.sqlite.SqliteProvider;
import com.sylalor.colornote.store.wrapper.LockingDatabaseProvider;
import com.sylalor.colornote.sync.ActiveAccountTracker;
import com.sylalor.colornote.sync.AndroidProgressNotifier;
import com.sylalor.colornote.sync.EventRegistry;
import com.sylalor.colornote.sync.ProgressNotifier;
import com.sylalor.colornote.sync.SyncEventType;
import com.sylalor.colornote.sync.SyncStateFactory;
import com.sylalor.colornote.sync.http.HttpTransport;
import com.sylalor.colornote.sync.http.TransportProvider;
import com.sylalor.colornote.sync.ClientInfoProvider;
import com.sylalor.colornote.sync.ClientSessionLoader;
import com.sylalor.colornote.sync.DeviceIdProvider;
import com.sylalor.colornote.sync.DeviceWipeoutHandler;
import com.sylalor.colornote.sync.SyncSessionReporter;
import com.sylalor.colornote.sync.SyncTracker;
import com.sylalor.colornote.sync.auth.AuthJob;
import com.sylalor.colornote.sync.auth.AuthJobListener;
import com.sylalor.colornote.sync.auth.AuthJobParams;
import com.sylalor.colornote.sync.jsonrpc.HttpJsonRpcTransport;
import com.sylalor.colornote.sync.jsonrpc.JsonRpcTransport;
import com.sylalor.colornote.sync.jsonrpc.RetryingTransport;
import com.sylalor.colornote.sync.ColornoteToken;
import com.sylalor.colornote.util.NotificationHelper;
import com.sylalor.colornote.util.callback.Callback;
import com.sylalor.colornote.sync.auth.SyncJob;
import com.sylalor.colornote.sync.auth.SyncJobListener;
import com.sylalor.colornote.sync.auth.SyncRequest;
import com.sylalor.commons.reporter.Reporter;

import java.io.File;
import java.net.URI;
import java.util.UUID;

/**
 * The application's object graph, built once from the application context by
 * {@link ComponentRegistry}. Each object has one accessor under every name the callers use.
 */
public class ColorNoteComponent {
    /** Preferences of the sync history (auth, sync and error times). */
    static final String SYNC_RECORD_PREFS = "SYNC_RECORD";
    /** Preferences of the sync state (last checkout time, notes count). */
    static final String SYNC_STATE_PREFS = "SYNC_STATE";

    /**
     * Passed in by ComponentRegistry as the application context.
     */
    private final Context context;
    private final ComponentRegistry registry;
    /**
     * Lazily created; these fields are read and written only inside synchronized accessors.
     */
    private SyncConnectionFactory connectionFactory;
    private SyncRecordControl syncRecordControl;
    private ActiveAccountTracker accountTracker;
    private ProgressNotifier progressNotifier;
    private LicenseRpcFactory licenseRpcFactory;

    ColorNoteComponent(final Context context, ComponentRegistry registry) {
        this.context = context;
        this.registry = registry;
    }

    public Context context() {
        return context;
    }

    public Context getContext() {
        return context();
    }

    public EventRegistry eventRegistry() {
        return registry.getEventBus();
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry();
    }

    public Reporter reporter() {
        return registry.getReporter();
    }

    public Reporter getReporter() {
        return reporter();
    }

    public File cacheDir() {
        return context.getCacheDir();
    }

    /** Connections to the notes database that hold its read lock while open. */
    public synchronized SyncConnectionFactory syncConnectionFactory() {
        if (connectionFactory == null) {
            // The locking wrapper goes over a SQLite provider built on NoteProvider's database
            // manager, so sync works on the provider's database.
            connectionFactory = new LockingDatabaseProvider(
                    new SqliteProvider(NoteProvider.getDatabaseManager(context)));
        }
        return connectionFactory;
    }

    public SyncConnectionFactory getSyncConnectionFactory() {
        return syncConnectionFactory();
    }

    public SyncConnectionFactory connectionFactory() {
        return syncConnectionFactory();
    }

    public SyncConnectionFactory getConnectionFactory() {
        return syncConnectionFactory();
    }

    public synchronized SyncRecordControl syncRecordControl() {
        if (syncRecordControl == null) {
            // The record preferences are given as a provider that the store opens when it needs
            // them; the state preferences are opened once, here.
            SyncRecordStore store = new SyncRecordStore(
                    new SyncRecordStore.PreferencesProvider() {
                        @Override
                        public SharedPreferences openPreferences() {
                            return context.getSharedPreferences(SYNC_RECORD_PREFS, Context.MODE_PRIVATE);
                        }
                    },
                    context.getSharedPreferences(SYNC_STATE_PREFS, Context.MODE_PRIVATE),
                    new SyncPrefsWriter());
            // reporter() is resolved now, so the control keeps the reporter installed at its first
            // use.
            syncRecordControl = new SyncRecordControl(new SyncStateFactory(), store, reporter());
        }
        return syncRecordControl;
    }

    public SyncRecordControl getSyncRecordControl() {
        return syncRecordControl();
    }

    /**
     * The licence server client; null (billing off) unless the system property
     * colornote.license.server gives the licence server's address. The public key that verifies
     * its licences is read from the class path resource license/public_key.der.
     */
    public synchronized LicenseRpcFactory licenseRpcFactory() {
        // The property is read on every call. While it is unset, each call returns null; once a
        // factory is made, it is kept even if the property later goes away.
        String server = System.getProperty("colornote.license.server");
        if (licenseRpcFactory == null && server != null) {
            licenseRpcFactory = new LicenseRpcFactory("com.sylalor.colornote", server, "RSA",
                    "license/public_key.der");
        }
        return licenseRpcFactory;
    }

    public LicenseRpcFactory getLicenseRpcFactory() {
        return licenseRpcFactory();
    }

    /** The signed-in account, kept current by the AccountChanged events of the bus. */
    public synchronized ActiveAccountTracker getAccountTracker() {
        // Registering only when the tracker is first made keeps it subscribed to AccountChanged
        // exactly once.
        if (accountTracker == null) {
            accountTracker = ActiveAccountTracker.fromContext(context, eventRegistry());
            eventRegistry().register(accountTracker, SyncEventType.AccountChanged);
        }
        return accountTracker;
    }

    public synchronized ProgressNotifier progressNotifier() {
        if (progressNotifier == null) {
            progressNotifier = new AndroidProgressNotifier(context);
        }
        return progressNotifier;
    }

    public ProgressNotifier getProgressNotifier() {
        return progressNotifier();
    }

    public HttpTransport httpTransport() {
        // Not cached here; each call asks TransportProvider.INSTANCE.
        return TransportProvider.INSTANCE.getTransport();
    }

    public HttpTransport getHttpTransport() {
        return httpTransport();
    }

    /** The sync server; callers resolve the API paths against it. */
    public URI baseUri() {
        return ServerConfig.BASE_URI;
    }

    public URI getServerUri() {
        return baseUri();
    }

    public ErrorMessages errorMessages() {
        // A new instance on every call, like the session loader, trackers and handlers below.
        return new ErrorMessages(context);
    }

    public ClientSessionLoader clientSessionLoader() {
        return new ClientSessionLoader(new DeviceIdProvider(context), new ClientInfoProvider(context));
    }

    public ClientSessionLoader getClientSessionLoader() {
        return clientSessionLoader();
    }

    /** Run as a sync session starts: its sign-in is good, so a "connection expired" prompt goes. */
    public Runnable onSyncStart() {
        return new Runnable() {
            @Override
            public void run() {
                NotificationHelper.getInstance(context).cancelNotification(21);
            }
        };
    }

    /** Run when a sync job that asked for it ends. */
    public Runnable onFinished() {
        return new Runnable() {
            @Override
            public void run() {
                // The payload here is null, so SyncSessionCompleted listeners must accept a null
                // event as well as a job result.
                eventRegistry().dispatch(SyncEventType.SyncSessionCompleted, null);
            }
        };
    }

    /** Hands the result of a finished sync job to the SyncSessionCompleted listeners. */
    public Callback<Object> getJobCallback(UUID jobId) {
        return new Callback<Object>() {
            @Override
            public void accept(Object result) {
                // A null result dispatches nothing, unlike onFinished.
                if (result != null) {
                    eventRegistry().dispatch(SyncEventType.SyncSessionCompleted, result);
                }
            }
        };
    }

    /** The event log of one sync, kept in AuthStorage and reported by the next sync if unfinished. */
    public SyncTracker syncTracker(String motive) {
        // The same motive goes to both the session reporter and the tracker.
        return new SyncTracker(new SyncSessionReporter(context, reporter(), motive), motive);
    }

    public DeviceWipeoutHandler wipeoutHandler() {
        // The handler also gets this component, so it reaches the same graph and bus.
        return new DeviceWipeoutHandler(context, this, eventRegistry());
    }

    /** JSON-RPC on the sync server, retried once when the host or the handshake failed. */
    public JsonRpcTransport<ColornoteToken> getJsonRpcTransport() {
        // A path starting with '/' replaces any path in the base URI, so the endpoint is
        // /api/v1/jsonrpc on the server's host whatever path the base carries.
        return new RetryingTransport<ColornoteToken>(
                new HttpJsonRpcTransport(httpTransport(), baseUri().resolve("/api/v1/jsonrpc")), 30000L);
    }

    public AuthJob createAuthJob(AuthJobParams params, AuthJobListener config) {
        // Jobs get this component, so they share its connections, records and bus.
        return AuthJob.create(params, this, config);
    }

    public SyncJob createSyncJob(SyncRequest request, SyncJobListener listener) {
        return SyncJob.create(request, this, listener);
    }

}
