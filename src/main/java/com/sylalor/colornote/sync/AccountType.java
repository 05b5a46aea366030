/*
 * Sign-in kinds, each carrying a fixed lowercase authority string.
 */
package com.sylalor.colornote.sync;

/**
 * The ways an account signs in; the authority is its name on the wire and in stored rows.
 */
public enum AccountType {
    EMAIL("email"),
    GOOGLE("google"),
    FACEBOOK("facebook"),
    COLORNOTE("colornote");

    /**
     * Set once per constant by the constructor.
     */
    public final String authority;

    AccountType(String authority) {
        this.authority = authority;
    }
}
