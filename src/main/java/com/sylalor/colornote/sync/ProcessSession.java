/*
 * Identifies one run of the app process with a random UUID; create also reads the process id and
 * the current time.
 */
package com.sylalor.colornote.sync;

import android.os.Process;

import java.util.UUID;

class ProcessSession {
  final UUID sessionId;

  ProcessSession(UUID sessionId, Integer pid, Timestamp startedTime) {
    this.sessionId = sessionId;
  }

  public static ProcessSession create() {
    UUID random = UUID.randomUUID();
    int pid = Process.myPid();
    Timestamp startedTime = Timestamp.now();

    return new ProcessSession(random, pid, startedTime);
  }
}
