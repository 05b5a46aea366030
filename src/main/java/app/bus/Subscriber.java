/*
 * A single-method callback that receives each event delivered to it.
 */
package app.bus;

/**
 * Receives the events it was registered for.
 */
public interface Subscriber<T> {
    void onEvent(T event);
}
