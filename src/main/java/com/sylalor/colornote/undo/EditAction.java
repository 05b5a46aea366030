package com.sylalor.colornote.undo;

public interface EditAction {

    /**
     * determine how we can merge last edit action. either leave it as an atomic
     * edit action or make it mergable.
     */
    int merge(EditAction editAction);

    void redo();

    void undo();

    boolean isEmpty();
}
