/*
 * Lists three authentication flows: SIGNUP, LOGIN and RELOGIN.
 */
package com.sylalor.colornote.sync;

public enum AuthMode {
    SIGNUP,
    LOGIN,
    RELOGIN
}
