/*
 * Records one text replacement for undo and redo, and merges consecutive keystrokes into a single
 * undoable step. Field removed holds the text the edit left at position, and inserted holds the
 * text it replaced there; undo therefore swaps removed back for inserted, and redo does the
 * reverse. UndoStack calls merge with each newer command, which chooses between joining and
 * starting a new step using word boundaries and a 50 ms window. absorb then rewrites this command
 * so it spans both edits.
 */
package com.sylalor.colornote.undo;

import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;

import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

import java.util.logging.Logger;

public abstract class TextEditCommand implements EditAction {

    protected abstract void setSuppressed(boolean suppressed);

    protected abstract Editable getEditable();

    private static final Logger logger = Logger.getLogger("ColorNote.TextEditor");

    /**
     * Example: typing "ab" at 5 gives position 5, inserted empty and removed "ab"; undo replaces
     * 5..7 with nothing.
     */
    final SpannableStringBuilder inserted = new SpannableStringBuilder();
    final SpannableStringBuilder removed = new SpannableStringBuilder();
    /**
     * Document length after this edit; redo checks the result against it, and undo checks against
     * it plus inserted minus removed, logging any mismatch.
     */
    int baseLength;
    int position;
    int cursorBefore = -1;
    int cursorAfter = -1;

    long createdTime;
    long lastEditTime;

    public TextEditCommand(int baseLength, int position, CharSequence inserted, CharSequence removed,
                           int cursorBefore, int cursorAfter) {
        this(baseLength, position, inserted, removed, cursorBefore, cursorAfter, System.currentTimeMillis());
    }

    /**
     * True when a's replaced span lies inside this command's resulting text. Typing "ab" at 5 and
     * then "c" at 7 gives 5 <= 7 and 5 + 2 >= 7 + 0, so the keystroke extends this one.
     */
    private boolean covers(TextEditCommand a) {
        return this.position <= a.position && (this.position + this.removed.length()) >= (a.position + a.inserted.length());
    }

    /**
     * Backspace case: this deleted "c" at 7, then a deletes "b" at 6; 6 + 1 == 7, so a's span ends
     * where this one begins.
     */
    private boolean isAdjacentTo(TextEditCommand a) {
        // the other command (a) ends exactly where this one starts
        return this.position == (a.position + a.inserted.length());
    }

    /**
     * Forward-delete case: repeated deletions at one spot, for example "x" and then "y", both at
     * 5.
     */
    private boolean isPrefixExtension(TextEditCommand a) {
        // both commands start at the same position, this one has no removed part
        // and the other only has an inserted part
        return this.position == a.position && this.removed.length() == 0 && a.inserted.length() > 0
                && a.removed.length() == 0;
    }

    @Override
    public void redo() {
        // Puts removed back over the span that holds inserted, then moves the cursor to
        // cursorAfter; failures are reported, not thrown.
        Editable editable = getEditable();
        int start = position;
        int end = start + inserted.length();

        setSuppressed(true);
        try {
            editable.replace(start, end, removed);
            Selection.setSelection(editable, this.cursorAfter);
            if (baseLength != editable.length()) {
                logger.severe("REDO HAS PROBLEM! " + baseLength + "," + editable.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
            ReportBuilder b = Reporter.newReport();
            b.critical("REDO ERROR");
            b.setThrowable(e);
            b.setParam("start:" + start + ",end:" + end + ",text:" + editable.length() + ",after:" + removed.length());
            b.send();
        }
        setSuppressed(false);
    }

    @Override
    public int merge(EditAction e) {
        TextEditCommand a = (TextEditCommand) e;
        // force is true when a came within 50 ms of the latest edit already merged here, and it
        // overrides the word-boundary splits below.
        boolean force = a.lastEditTime - lastEditTime < 50;

        // An empty command absorbs the next edit wherever it is; a non-empty one only joins edits
        // that touch its span.
        if (!this.covers(a) && !this.isAdjacentTo(a) && !this.isPrefixExtension(a)) {
            if (!isEmpty()) {
                logger.fine("RESULT_ADD_NEW : different block");
                return UndoStack.RESULT_ADD_NEW;
            }
            logger.fine("Cannot Merge but IsEmpty!!!");
        }

        if (isEmpty()) {
            absorb(a, force);
            return UndoStack.RESULT_MERGED;
        } else if (this.covers(a)) {
            final int relative_position = a.position - this.position;
            final int relative_end = relative_position + a.inserted.length();

            // allow short time difference, force merge
            if (removed.length() > 0 && relative_position > 0 && isBoundary(removed.charAt(relative_position - 1)) // previous char is boundary
                    && relative_position == relative_end // the other command has no inserted part
                    && a.removed.toString().trim().length() != 0 // added char is not white space
                    && force == false) { // time interval is 50 ms or more

                return UndoStack.RESULT_ADD_NEW;
            }

            absorb(a, force);
            return UndoStack.RESULT_MERGED;
        } else if (this.isAdjacentTo(a)) {
            // Backspacing across a boundary starts a new step: after "cd" is deleted from "ab cd",
            // deleting the space makes a end with a boundary while this starts with "c".
            if (a.inserted.length() > 0 && isBoundary(a.inserted.charAt(a.inserted.length() - 1)) // inserted char is boundary
                    && inserted.length() > 0 && !isBoundary(inserted.charAt(0)) // prev char is not boundary
                    && force == false) {
                return UndoStack.RESULT_ADD_NEW;
            }

            absorb(a, force);
            return UndoStack.RESULT_MERGED;

        } else if (this.isPrefixExtension(a)) {
            // Forward delete splits the same way once the deleted run ends with a boundary and the
            // next deleted text is not blank.
            if (inserted.length() > 0 && isBoundary(inserted.charAt(inserted.length() - 1)) // previous inserted char is boundary
                    && a.inserted.toString().trim().length() != 0 // new inserted char is not space
                    && force == false) {
                return UndoStack.RESULT_ADD_NEW;
            }
            absorb(a, force);
            return UndoStack.RESULT_MERGED;
        } else if (this.position == a.position && this.removed.length() > 0 && this.removed.length() == a.inserted.length()
                && a.removed.length() == 0) {
            return UndoStack.RESULT_ADD_NEW;
        }

        logger.severe("RESULT_ADD_NEW : else cases");
        return UndoStack.RESULT_ADD_NEW;

    }

    @Override
    public void undo() {
        Editable editable = getEditable();

        int start = position;
        int end = start + removed.length();

        setSuppressed(true);

        try {
            editable.replace(start, end, inserted);
            Selection.setSelection(editable, this.cursorBefore);
            int after = baseLength + inserted.length() - removed.length();
            if (after != editable.length()) {
                logger.severe("UNDO HAS PROBLEM! " + baseLength + "," + inserted.length() + "," + removed.length() + ","
                        + editable.length());
            }
        } catch (Exception e) {
            ReportBuilder b = Reporter.newReport();
            b.critical("UNDO ERROR");
            b.setThrowable(e);
            b.setParam("start:" + start + ",end:" + end + ",text:" + editable.length() + ",before:" + inserted.length());
            b.send();
        }

        setSuppressed(false);
    }

    public int getBaseLength() {
        return baseLength;
    }

    @Override
    public boolean isEmpty() {
        return this.removed.length() == 0 && this.inserted.length() == 0;
    }

    /**
     * Whitespace and control characters up to space, the ASCII period and comma, and the
     * ideographic full stop, ideographic comma and fullwidth comma count as word ends for merging.
     */
    private boolean isBoundary(char ch) {
        return ch <= ' ' || ch == '.' || ch == ',' || ch == '\u3002' || ch == '\u3001' || ch == '\uff0c';
    }

    /**
     * cursorAfter is taken from a even when no branch applies and false is returned; every branch
     * that applies also takes a's baseLength and lastEditTime, since a is the newer edit.
     */
    public boolean absorb(TextEditCommand a, boolean force) {

        // update the cursor info
        this.cursorAfter = a.cursorAfter;

        if (isEmpty()) {
            this.position = a.position;
            this.removed.append(a.removed);
            this.inserted.append(a.inserted);
            this.baseLength = a.baseLength;
            this.lastEditTime = a.lastEditTime;
            return true;
        } else if (this.covers(a)) {
            final int relative_position = a.position - this.position;
            final int relative_end = relative_position + a.inserted.length();
            // Splices a's new text into this one's: removed "abc" at 5, with a replacing "b" at 6
            // by "X", gives relative span 1..2 and removed "aXc".
            removed.replace(relative_position, relative_end, a.removed);

            // absorb baseLength
            this.baseLength = a.baseLength;
            // absorb time
            this.lastEditTime = a.lastEditTime;
            return true;
        } else if (this.isAdjacentTo(a)) {
            this.position = a.position;
            // a sits just before this, so both texts get a's text as a prefix and the start moves
            // back to a's position.
            this.inserted.insert(0, a.inserted);
            this.removed.insert(0, a.removed);
            // absorb baseLength
            this.baseLength = a.baseLength;
            // absorb time
            this.lastEditTime = a.lastEditTime;
            return true;
        } else if (this.isPrefixExtension(a)) {
            // absorb position
            this.position = a.position;
            // append inserted part
            this.inserted.append(a.inserted);
            // absorb baseLength
            this.baseLength = a.baseLength;
            // absorb time
            this.lastEditTime = a.lastEditTime;
            return true;
        }

        return false;
    }

    /**
     * When the caret alone moves inside this command's resulting text, that spot becomes the
     * cursor redo restores; selections and positions outside the span are ignored.
     */
    public void adjustCursor(int selectionStartPos, int selectionEndPos) {
        // need to touch this undo command, if the cursor is moved
        if (this.cursorAfter != selectionStartPos && selectionStartPos == selectionEndPos
                && selectionStartPos >= this.position && selectionStartPos <= this.position + this.removed.length()) {
            this.cursorAfter = selectionStartPos;
        }
    }

    public TextEditCommand(int baseLength, int position, CharSequence inserted, CharSequence removed, int cursorBefore,
                           int cursorAfter, long createdTime) {
        this.baseLength = baseLength;
        this.position = position;
        this.inserted.append(inserted);
        this.removed.append(removed);
        this.cursorBefore = cursorBefore;
        this.cursorAfter = cursorAfter;
        this.createdTime = createdTime;
        this.lastEditTime = createdTime;
    }
}
