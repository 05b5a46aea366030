/*
 * Abstract base for Android service connections that adds nothing to ServiceConnection, so
 * subclasses supply the connection callbacks themselves.
 */
package com.sylalor.colornote.sync;

import android.content.ServiceConnection;

public abstract class SyncServiceConnection implements ServiceConnection {
}
