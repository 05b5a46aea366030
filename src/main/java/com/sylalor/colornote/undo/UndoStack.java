/*
 * Keeps a linear history of EditAction objects, with index on the last applied one, so entries
 * after it form the redo tail. add lets the current action merge the newcomer when index is at the
 * end; otherwise it pushes the newcomer, discarding any redo tail. Empty actions can sit in the
 * list and are dropped by undo and push.
 */
package com.sylalor.colornote.undo;

import java.util.LinkedList;

import com.sylalor.colornote.util.debug.DebugLog;

public class UndoStack {
    // results of merge and add
    public static final int RESULT_MERGED = 1;
    public static final int RESULT_ADD_NEW = 2;
    public static final int RESULT_REPLACED = 4;

    /**
     * -1 means nothing is applied, either on a fresh stack or after everything was undone.
     */
    private int index = -1;

    private LinkedList<EditAction> actions = new LinkedList<EditAction>();

    private void push(EditAction e) {
        // Adding after an undo discards the redo tail, so those actions can no longer be redone.
        if (index + 1 < actions.size()) {
            actions.subList(index + 1, actions.size()).clear();
        }

        // Only a trailing empty action is removed, keeping index on the last real entry.
        if (actions.size() > 0 && actions.getLast().isEmpty()) {
            actions.removeLast();
            index--;
        }
        actions.addLast(e);
        index++;
    }

    private boolean isAtEnd(EditAction a) {
        return (0 <= index && index + 1 == actions.size());
    }

    public boolean canRedo() {
        return index + 1 < actions.size();
    }

    public boolean canUndo() {
        if (index < 0) {
            return false;
        }

        // Empty actions don't count; undo needs a real edit at or below index.
        for (int i = index; 0 <= i; i--) {
            if (!actions.get(i).isEmpty()) {
                return true;
            }
        }

        return false;
    }

    public void clear() {
        index = -1;
        actions.clear();
    }

    public EditAction current() {
        if (index < 0) {
            return null;
        }
        return actions.get(index);
    }

    public void redo(boolean forceSelectionChange) {
        if (canRedo()) {
            actions.get(index + 1).redo();
            index++;
        }
    }

    public void undo(boolean forceSelectionChange) {

        if (canUndo()) {
            // drop empty actions until a non-empty one has been undone
            for (;;) {
                if (index < 0) {
                    break;
                }
                EditAction action = actions.get(index);
                if (!action.isEmpty()) {
                    action.undo();
                    index--;
                    break;
                } else {
                    // Empty actions are removed outright rather than stepped over, so the list
                    // shrinks as undo passes them.
                    actions.remove(index);
                    index--;
                }
            }
        }
    }

    public int add(EditAction a) {
        if (isAtEnd(a)) {
            final int r = actions.get(index).merge(a);
            if (r == RESULT_MERGED) {
                return r;
            } else if (r == RESULT_ADD_NEW) {
                push(a);
                return r;
            } else if (r == RESULT_REPLACED) {
                // RESULT_REPLACED removes the current action and stores nothing for a.
                actions.remove(this.index);
                index--;
                return r;
            } else {
                DebugLog.e("NOT REACHABLE");
                return 0;
            }
        } else {
            push(a);
            return RESULT_ADD_NEW;
        }
    }
}
