/*
 * Callback set for a Facebook sign-up job: it gets the job's start and end, the external-auth and
 * already-in-use errors, and onSigningUp, with the start routed to the listener's own onStart.
 */
package com.sylalor.colornote.sync.auth.callback;

import com.sylalor.colornote.sync.errors.AlreadyInUse;
import com.sylalor.colornote.sync.errors.ExternalAuthFailed;
import com.sylalor.colornote.sync.auth.AuthJobListener;

/**
 * Listens to a sign-up with a Facebook account.
 */
public interface FacebookSignUpListener extends AuthJobListener, ExternalAuthFailed.Listener, AlreadyInUse.Listener {
    void onStart();

    /** The job runner's first call (onInit): the sign-up starts. */
    @Override
    default void onStarted() {
        onStart();
    }

    /** The job runner's last call (onFinalize). */
    @Override
    default void onFinished() {
    }

    void onSigningUp();
}
