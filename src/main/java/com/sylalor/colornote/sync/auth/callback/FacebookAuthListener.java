package com.sylalor.colornote.sync.auth.callback;

import com.sylalor.colornote.sync.errors.ExternalAuthFailed;
import com.sylalor.colornote.sync.errors.UserNotFound;
import com.sylalor.colornote.sync.auth.AuthJobListener;

/**
 * Listens to a Facebook sign-in.
 */
public interface FacebookAuthListener extends AuthJobListener, UserNotFound.Listener, ExternalAuthFailed.Listener {}
