/*
 * Serializable bundle of the job id, account type, auth mode and credentials; AuthJob.create
 * unpacks it to build a job.
 */
package com.sylalor.colornote.sync.auth;

import com.sylalor.colornote.sync.AccountType;
import com.sylalor.colornote.sync.AuthMode;
import com.sylalor.colornote.sync.SyncPayload;

import java.io.Serializable;
import java.util.UUID;

public class AuthJobParams implements Serializable {
    public final UUID jobId;
    public final AccountType authType;
    public final AuthMode mode;
    public final SyncPayload credentials;

    public AuthJobParams(UUID jobId, AccountType authType, AuthMode mode, SyncPayload credentials) {
        this.jobId = jobId;
        this.authType = authType;
        this.mode = mode;
        this.credentials = credentials;
    }
}
