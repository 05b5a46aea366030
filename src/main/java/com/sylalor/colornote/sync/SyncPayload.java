/*
 * Empty serializable base type for the payloads exchanged during sync.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;

public class SyncPayload implements Serializable {
}
