package com.sylalor.colornote.sync.auth.callback;

import com.sylalor.colornote.sync.errors.ExternalAuthFailed;
import com.sylalor.colornote.sync.errors.UserNotFound;
import com.sylalor.colornote.sync.auth.AuthJobConfig;

/**
 * Listens to a Google sign-in.
 */
public interface ExternalAuthListener extends AuthJobConfig, UserNotFound.Listener, ExternalAuthFailed.Listener {}
