/*
 * Callback interface with one method; what happens to each string is left to the implementation.
 */
package com.sylalor.colornote.sync;

/**
 * Takes the names of events as they happen.
 */
public interface EventSink {
    void record(String message);
}
