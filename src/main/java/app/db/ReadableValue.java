/*
 * Abstract base that adds nothing to ValueSupplier; column readers extend it.
 */
package app.db;

public abstract class ReadableValue<V> implements ValueSupplier<V> {
}
