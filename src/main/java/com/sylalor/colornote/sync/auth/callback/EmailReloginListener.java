package com.sylalor.colornote.sync.auth.callback;

import com.sylalor.colornote.sync.errors.AccountNotMatch;
import com.sylalor.colornote.sync.errors.PasswordNotMatch;
import com.sylalor.colornote.sync.errors.UserNotFound;
import com.sylalor.colornote.sync.auth.AuthJobListener;

/**
 * Listens to an e-mail re-login of the stored account.
 */
public interface EmailReloginListener extends AuthJobListener, PasswordNotMatch.Listener, AccountNotMatch.Listener, UserNotFound.Listener {}
