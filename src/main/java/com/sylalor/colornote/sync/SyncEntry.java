/*
 * Immutable value that pairs a Timestamp and a label with an ErrorInfo, all set once in the
 * constructor.
 */
package com.sylalor.colornote.sync;

import app.crash.ErrorInfo;

public class SyncEntry {
    public final Timestamp timestamp;
	public final String label;
    public final ErrorInfo source;

	public SyncEntry(Timestamp timestamp, String label, ErrorInfo source) {
		this.timestamp = timestamp;
        this.label = label;
        this.source = source;
	}

}
