/*
 * Sync payload that carries a single string of text.
 */
package com.sylalor.colornote.sync;

public class TextPayload extends SyncPayload {
    public final String text;

    public TextPayload(String text) {
        this.text = text;
    }
}
