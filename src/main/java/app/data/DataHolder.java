/*
 * Holds one process-wide NoteEventListener in a static field created when the class loads.
 */
package app.data;

import com.sylalor.colornote.data.NoteEventListener;

public final class DataHolder {

    public final static NoteEventListener store = new NoteEventListener();
}
