package com.sylalor.colornote.sync.auth.callback;

import com.sylalor.colornote.sync.errors.ExternalAuthFailed;
import com.sylalor.colornote.sync.errors.UserNotFound;
import com.sylalor.colornote.sync.auth.AuthJobListener;

/**
 * Listens to a Google sign-in.
 */
public interface ExternalAuthListener extends AuthJobListener, UserNotFound.Listener, ExternalAuthFailed.Listener {}
