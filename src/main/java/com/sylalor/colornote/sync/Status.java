/*
 * Immutable, serializable bundle of a note's non-content attributes. StatusCursorReader builds it
 * from cursor columns, and StatusMapper converts it to and from the item map.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;

/**
 * The attributes of a note besides its content: where it lives (space, folder), its state, kind,
 * colour, dates and reminder.
 */
public class Status implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * space and activeState are separate fields here, but StatusMapper packs them into one state
     * value and splits them again on decode.
     */
    public final int space;
    public final int status;
    public final long folderId;
    public final int importance;
    public final int activeState;
    public final int type;
    public final int colorIndex;
    /**
     * The constructor does no null checks. StatusCursorReader always builds a Timestamp for each
     * date and a reminder, and StatusMapper.decode reads them with the require helpers.
     */
    public final Timestamp createdDate;
    public final Timestamp minorModifiedDate;
    public final int noteType;
    public final NoteReminder reminder;

    public Status(int space, int status, long folderId, int importance, int activeState, int type,
            int colorIndex, Timestamp createdDate, Timestamp minorModifiedDate, int noteType,
            NoteReminder reminder) {
        this.space = space;
        this.status = status;
        this.folderId = folderId;
        this.importance = importance;
        this.activeState = activeState;
        this.type = type;
        this.colorIndex = colorIndex;
        this.createdDate = createdDate;
        this.minorModifiedDate = minorModifiedDate;
        this.noteType = noteType;
        this.reminder = reminder;
    }
}
