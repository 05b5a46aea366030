/*
 * Base class for the sync screens hosted by a SyncActivity: it keeps a reference to that activity
 * and routes progress, toast, error and dialog calls to it, mostly only while the fragment is
 * attached. Between onResume and onPause it listens for SyncJobProgress events, and onResult turns
 * those for the current syncJobId into a percentage for the host's progress bar. Work that needs
 * the sync service is stored in pendingAction while the service is still null, and
 * runPendingAction later posts it to the main thread. Futures added to the list are cancelled when
 * the fragment stops.
 */
package com.sylalor.colornote.activity2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.sylalor.colornote.ColorNote;
import com.sylalor.colornote.ColorNoteApp;
import com.sylalor.colornote.ColorNoteComponent;
import com.sylalor.colornote.ComponentRegistry;
import com.sylalor.colornote.activity.SyncActivity;
import com.sylalor.colornote.oauth.BrowserChooserDialog;
import com.sylalor.colornote.sync.ActiveAccountTracker;
import com.sylalor.colornote.sync.ResultCallback;
import com.sylalor.colornote.sync.SyncEventType;
import com.sylalor.colornote.sync.SyncGroup;
import com.sylalor.colornote.sync.SyncKey;
import com.sylalor.colornote.sync.SyncService;
import com.sylalor.colornote.sync.auth.SyncProgress;
import com.sylalor.colornote.util.DialogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;

abstract public class BaseSyncFragment extends Fragment implements SyncActivity.SyncLoginListener,
        ResultCallback {

    protected ColorNoteComponent dataManager;
    protected final ComponentRegistry colorNote = ComponentRegistry.instance;
    protected Context appContext;

    protected SyncActivity syncActivity;

    /**
     * Group handle returned by registerAll in onResume and set back to null in onPause; onResult
     * only handles keys in this group.
     */
    protected SyncGroup syncJob = null;
    /**
     * Progress events whose jobId differs from this are ignored, and while it is null every
     * progress event is ignored.
     */
    protected UUID syncJobId = null;
    /**
     * Every future listed here is cancelled with interruption and the list cleared in onStop.
     */
    protected List<Future> futures = new ArrayList<Future>();

    /**
     * Holds at most one deferred action; a later deferral replaces an earlier one that has not run
     * yet.
     */
    protected Runnable pendingAction;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = activity.getApplicationContext();
        // The host must be a SyncActivity, or this cast throws ClassCastException.
        syncActivity = (SyncActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = colorNote.getComponent(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering stops progress events while paused; onResume registers again and stores a
        // new handle.
        if (syncJob != null) {
            colorNote.getEventBus().unregisterAll(syncJob);
            syncJob = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        syncJob = colorNote.getEventBus().registerAll(this, SyncEventType.SyncJobProgress);
    }

    /**
     * Returns true when the service exists and the caller should go on now; otherwise it saves the
     * click, with the same view, to be replayed later and returns false.
     */
    protected boolean runOrDefer(final View.OnClickListener listener, final View v) {
        if (getSyncService() == null) {
            pendingAction = new Runnable() {
                @Override
                public void run() {
                    listener.onClick(v);
                }
            };
            return false;
        }
        return true;
    }

    protected void finishActivity() {
        syncActivity.finish();
    }

    protected void finishWithResult(int resultCode) {
        syncActivity.setResult(resultCode);
        syncActivity.finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        for (Future f : futures) {
            f.cancel(true);
        }
        futures.clear();
    }

    protected ActiveAccountTracker getSyncManager() {
        return ColorNoteApp.getSyncComponents(appContext).getAccountTracker();
    }

    /**
     * Fragment.getString needs an attached fragment, so a detached fragment gets an empty string
     * instead.
     */
    public String getStringSafe(int id) {
        if (isAdded()) {
            return getString(id);
        } else {
            return "";
        }
    }

    protected SyncActivity getSyncActivity() {
        return syncActivity;
    }

    protected SyncService getSyncService() {
        return syncActivity.getSyncService();
    }

    protected void notifySyncStart() {
        getSyncActivity().notifySyncStart();
    }

    protected void cancelSync() {
        getSyncActivity().cancelSync();
    }

    public boolean isSyncAllowed() {
        return DialogFactory.isSyncAllowed(this);
    }

    public void runPendingAction() {
        if (pendingAction != null) {
            ColorNote.log("executePendingRunanble");
            // Posting to the main looper runs the action on the UI thread in a later message; the
            // field is cleared right away so each deferred action runs once.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(pendingAction);
            pendingAction = null;
        }
    }

    /**
     * Runs the action now if the service exists, otherwise stores it, replacing any action already
     * waiting.
     */
    protected void runWhenServiceReady(Runnable action) {
        if (getSyncService() == null) {
            pendingAction = action;
        } else {
            action.run();
        }
    }

    /**
     * Position is a percentage from 0 to 100 as computed in onResult.
     */
    protected void setProgress(int position) {
        if (isAdded()) {
            getSyncActivity().updateProgress(position);
        }
    }

    /** Text of the progress shown while signing in. */
    protected void setProgressText(String text) {
        if (isAdded()) {
            getSyncActivity().setProgressText(text);
        }
    }

    /** Text of the progress shown while syncing; updateProgress moves its bar. */
    protected void setSyncProgressText(String text) {
        if (isAdded()) {
            getSyncActivity().setSyncProgressText(text);
        }
    }

    protected void showToast(String text) {
        if (isAdded()) {
            getSyncActivity().showToast(text);
        }
    }

    protected void showError(String text) {
        if (isAdded()) {
            getSyncActivity().showError(text);
        }
    }

    protected void dismissDialogs() {
        syncActivity.dismissDialogs();
    }

    protected void showDialog(String url, int stringId) {
        if (isAdded()) {
            BrowserChooserDialog f = BrowserChooserDialog.newInstance(url, stringId);
            f.show(syncActivity.getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    public void onResult(SyncKey key, Object result) {
        if (!isAdded()) {
            return;
        }
        // Events are accepted only while attached, in this fragment's group, with a job id set,
        // and with a non-null SyncProgress whose jobId matches.
        if (key.isInGroup(syncJob)) {
            if (syncJobId == null) {
                return;
            }
            if (SyncEventType.SyncJobProgress.equals(key.item)) {
                if (result == null) {
                    return;
                }
                SyncProgress r = (SyncProgress) result;
                if (r.jobId.equals(syncJobId)) {
                    // A total of zero would divide by zero, so it shows 0; otherwise integer math,
                    // e.g. progress 3 of total 8 gives 300 / 8 = 37.
                    if (r.total == 0) {
                        setProgress(0);
                    } else {
                        setProgress(100 * r.progress / r.total);
                    }
                }
            }
        }
    }
}
