package com.sylalor.colornote.sync.auth.callback;

import com.sylalor.colornote.sync.errors.PasswordNotMatch;
import com.sylalor.colornote.sync.errors.UserNotFound;
import com.sylalor.colornote.sync.auth.AuthJobConfig;

/**
 * Listens to an e-mail sign-in.
 */
public interface EmailLoginListener extends AuthJobConfig, PasswordNotMatch.Listener, UserNotFound.Listener {}
