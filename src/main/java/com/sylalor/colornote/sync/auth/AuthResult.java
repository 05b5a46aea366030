/*
 * Serializable value that the authentication job returns once the account is saved.
 */
package com.sylalor.colornote.sync.auth;

import com.sylalor.colornote.sync.AccountState;
import com.sylalor.colornote.sync.DeviceState;

import java.io.Serializable;

public class AuthResult implements Serializable {
    public AuthResult(AccountState accountState, DeviceState deviceState) {}
}
