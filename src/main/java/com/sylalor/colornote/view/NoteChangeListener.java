/*
 * Single-method callback that passes a WindowAttachListener to onChanged.
 */
package com.sylalor.colornote.view;

public interface NoteChangeListener {
    void onChanged(WindowAttachListener w);
}
