/*
 * Immutable holder for the fields of one authentication call. The constructor checks nothing, so
 * any field may be null, and account is a boxed Long so it can be absent.
 */
package com.sylalor.colornote.sync.protocol;

import com.sylalor.colornote.sync.AccountType;
import com.sylalor.colornote.sync.ClientSession;
import com.sylalor.colornote.sync.KeyPair;
import com.sylalor.colornote.sync.SyncPayload;

/**
 * A login or sign-up: the authority, its credentials and this device; a sign-up carries the new
 * account's note key, a re-login the local account id.
 */
public class AuthRequest {
    public final AccountType authority;
    public final SyncPayload credentials;
    public final ClientSession device;
    public final KeyPair nek;
    public final Long account;

    public AuthRequest(AccountType authority, SyncPayload credentials, ClientSession device,
            KeyPair nek, Long account) {
        this.authority = authority;
        this.credentials = credentials;
        this.device = device;
        this.nek = nek;
        this.account = account;
    }
}
