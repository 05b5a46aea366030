package com.sylalor.colornote.sync.auth;

import com.sylalor.colornote.sync.SyncServiceJob;

/**
 * Listener of an auth job: a SyncServiceJob listener.
 */
public interface AuthJobListener extends SyncServiceJob.JobListener {}
