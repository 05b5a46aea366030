/*
 * Combines the job, auth-required and unsupported-client-version listener callbacks into the
 * single listener type that SyncJob accepts.
 */
package com.sylalor.colornote.sync.auth;

import com.sylalor.colornote.sync.SyncServiceJob;
import com.sylalor.colornote.sync.errors.AuthRequired;
import com.sylalor.colornote.sync.errors.UnsupportedClientVersion;

public interface SyncJobListener extends SyncServiceJob.JobListener, AuthRequired.Listener,
        UnsupportedClientVersion.Listener {

}
