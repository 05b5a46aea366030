package com.sylalor.colornote.sync.auth.callback;

import com.sylalor.colornote.sync.errors.PasswordNotMatch;
import com.sylalor.colornote.sync.errors.UserNotFound;
import com.sylalor.colornote.sync.auth.AuthJobListener;

/**
 * Listens to an e-mail sign-in.
 */
public interface EmailLoginListener extends AuthJobListener, PasswordNotMatch.Listener, UserNotFound.Listener {}
