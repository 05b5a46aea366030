/*
 * Registers a subscriber for a class; the lower-bounded wildcard accepts subscribers of T or any
 * supertype of T.
 */
package app.bus;

public interface SubscriberRegistry {
    <T> void register(Class<T> type, Subscriber<? super T> subscriber);
}
