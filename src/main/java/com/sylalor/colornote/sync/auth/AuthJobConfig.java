package com.sylalor.colornote.sync.auth;

import com.sylalor.colornote.sync.SyncServiceJob;

/**
 * Configuration for an auth job is just a SyncServiceJob listener.
 */
public interface AuthJobConfig extends SyncServiceJob.JobListener {}
