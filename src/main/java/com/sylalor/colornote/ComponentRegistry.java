/*
 * Holds the single event bus, main-thread handler and ColorNoteComponent of the process, each
 * behind a synchronized accessor. The bus and handler are made on first request. The component is
 * set by init or built on demand by getComponent, and every alias returns the same one.
 */
package com.sylalor.colornote;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sylalor.colornote.sync.EventRegistry;
import com.sylalor.commons.reporter.Reporter;

/**
 * The process-wide service locator. The event bus and its main-thread handler are made on first
 * use, so they work before the application is initialized (the NoteProvider posts to the bus);
 * the component is built from the application context by {@link #init(Context)}, or on first
 * request.
 */
public class ComponentRegistry {
    public static final ComponentRegistry instance = new ComponentRegistry();

    private Handler handler;
    private EventRegistry eventRegistry;
    private ColorNoteComponent component;

    ComponentRegistry() {
    }

    public synchronized Handler getHandler() {
        if (handler == null) {
            // Bound to the main looper, so it can be created from any thread.
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public synchronized EventRegistry getEventBus() {
        if (eventRegistry == null) {
            eventRegistry = new EventRegistry(getHandler());
        }
        return eventRegistry;
    }

    public EventRegistry getEventRegistry() {
        return getEventBus();
    }

    public Reporter getReporter() {
        return ApplicationReporter.getReporter();
    }

    synchronized void init(Context appContext) {
        // Replaces any component that getComponent built before init, so later callers get the new
        // one.
        component = new ColorNoteComponent(appContext, this);
    }

    public synchronized ColorNoteComponent getComponent(Context context) {
        if (component == null) {
            // Until init runs, the first caller's application context builds the component.
            component = new ColorNoteComponent(context.getApplicationContext(), this);
        }
        return component;
    }

    public ColorNoteComponent get(Context context) {
        return getComponent(context);
    }

    /** The component's data side: {@code getConnectionFactory()}. */
    public ColorNoteComponent getDataComponent(Context context) {
        return getComponent(context);
    }
}
