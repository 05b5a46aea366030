/*
 * Closeable session with a begin step and a writeLog step for an ObjectListHolder; close is
 * redeclared without IOException.
 */
package com.sylalor.colornote.sync;

import java.io.Closeable;

public interface SyncSession extends Closeable {

	public abstract void begin();

	@Override
	public abstract void close();

	public abstract void writeLog(ObjectListHolder objectListHolder);

}
