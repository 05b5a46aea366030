package com.sylalor.colornote.sync.auth.callback;

import com.sylalor.colornote.sync.errors.AccountNotMatch;
import com.sylalor.colornote.sync.errors.ExternalAuthFailed;
import com.sylalor.colornote.sync.errors.UserNotFound;
import com.sylalor.colornote.sync.auth.AuthJobListener;

/**
 * Listens to a Google or Facebook re-login of the stored account.
 */
public interface ReloginListener extends AuthJobListener, AccountNotMatch.Listener, UserNotFound.Listener, ExternalAuthFailed.Listener {}
