package com.sylalor.colornote.activity2;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ErrorMessages;
import com.sylalor.colornote.data.AuthStorage;
import com.sylalor.colornote.sync.Account;
import com.sylalor.colornote.sync.ActiveAccountTracker;
import com.sylalor.colornote.sync.errors.AuthRequired;
import com.sylalor.colornote.sync.errors.UnsupportedClientVersion;
import com.sylalor.colornote.sync.auth.SyncJobListener;
import com.sylalor.colornote.sync.auth.SyncRequest;
import com.sylalor.colornote.view.DebouncedClickListener;

import java.util.UUID;

/**
 * The signed-in account and its last sync, with a button that syncs now.
 */
public class SyncStatusFragment extends BaseSyncFragment {
    TextView accountView;
    TextView lastSyncView;
    TextView messageView;
    ActiveAccountTracker.AccountListener accountListener;

    /** The name an account goes by: its display name, else its e-mail, else its identity id. */
    public static String accountName(Account account) {
        String name = account.getDisplayNameSafe();
        if (TextUtils.isEmpty(name)) {
            name = account.findPreferredEmail();
        }
        if (TextUtils.isEmpty(name)) {
            name = account.getKeyId();
        }
        return name;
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
                runWhenServiceReady(new Runnable() {
                    @Override
                    public void run() {
                        syncNow();
                    }
                });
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
                    if (isAdded() && account != null) {
                        accountView.setText(accountName(account));
                    }
                }
            };
        }
        getSyncManager().addListener(accountListener);
        showLastSync();
    }

    void showLastSync() {
        Context context = getContext();
        long time = AuthStorage.getLastSyncTime(context);
        lastSyncView.setText(time == 0 ? getString(R.string.never_synced)
                : getString(R.string.last_sync, DateUtils.formatDateTime(context, time,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)));
        if (AuthStorage.shouldShowMessage(context)) {
            messageView.setText(ErrorMessages.getMessage(context));
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    void syncNow() {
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
}
