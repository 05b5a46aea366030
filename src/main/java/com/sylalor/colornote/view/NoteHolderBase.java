/*
 * Exposes the note bound to a cell holder, whatever its concrete type.
 */
package com.sylalor.colornote.view;

import com.sylalor.colornote.data.NoteItem;

public abstract class NoteHolderBase {
    public abstract NoteItem getNote();
}
