/*
 * Immutable record of one login identity: the authority it belongs to, its id under that
 * authority, and an optional profile.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;

public class AuthIdentity implements Serializable {
    public final AccountType authority;
    public final String id;

    public final FacebookProfile profile;

    public AuthIdentity(AccountType authority, String id,
                        FacebookProfile face) {
        this.authority = authority;
        this.id = id;
        this.profile = face;
    }

    /**
     * Builds an identity with no profile.
     */
    public AuthIdentity(AccountType authority, String id) {
        this(authority, id, null);
    }

    @Override
    public String toString() {
        return String.format("AuthIdentity(authority=%s id=%s profile=%s)",
                authority, id, profile);
    }
}
