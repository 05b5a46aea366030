/*
 * Receives a synced revision number and may throw ProcessingException, which CheckoutDock lets
 * propagate.
 */
package com.sylalor.colornote.sync;

import com.sylalor.colornote.store.error.ProcessingException;

public interface RevisionListener {
	void onRevision(long revision) throws ProcessingException;
}
