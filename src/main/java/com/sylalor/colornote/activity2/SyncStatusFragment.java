package com.sylalor.colornote.activity2;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.sylalor.colornote.sync.Account;

/**
 * The sync status screen (it comes with the sync issue); the side menu and the More tab name the
 * signed-in account through it.
 */
public class SyncStatusFragment extends Fragment {

    /** The account's display name, else its preferred e-mail, else its key id. */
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
}
