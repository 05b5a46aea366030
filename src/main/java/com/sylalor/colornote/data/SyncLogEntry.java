/*
 * Holds the outcome of one sync run: version, result code, time, error count, a first message with
 * its detail, a growing list of messages and a changeable synced flag. The constructor puts the
 * first message into the list and addMessage appends later ones, so getMessage keeps returning
 * only the first while getMessages returns them all.
 */
package com.sylalor.colornote.data;

import java.util.ArrayList;

public class SyncLogEntry {
    private int syncVersion;
    private int resultCode;
    private long timestampMillis;
    private String message;
    private ArrayList<String> messages;
    private String detail;
    private int errorCount;
    /**
     * Starts false and changes only through setSynced.
     */
    private boolean synced;

    public SyncLogEntry(int syncVersion, int resultCode, long timestampMillis, int errorCount, String message, String detail) {
        this.syncVersion = syncVersion;
        this.resultCode = resultCode;
        this.timestampMillis = timestampMillis;
        this.errorCount = errorCount;
        this.message = message;
        this.detail = detail;

        // The list starts with the constructor's message, even a null one, so it holds at least
        // one element.
        this.messages = new ArrayList<String>();
        this.messages.add(message);
    }

    public void addMessage(String message) {
        this.messages.add(message);
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the internal list itself, so a caller's changes show up in later calls.
     */
    public ArrayList<String> getMessages() {
        return messages;
    }

    public String getDetail() {
        return detail;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    public int getSyncVersion() {
        return syncVersion;
    }

    public boolean isSynced() {
        return synced;
    }

    /**
     * Versions 7 and up count as new: 7 gives true, 6 gives false.
     */
    public boolean isNewSyncVersion() {
        return syncVersion >= 7;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }
}
