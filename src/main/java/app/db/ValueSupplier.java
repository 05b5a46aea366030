/*
 * Minimal supplier contract whose get declares no checked exceptions.
 */
package app.db;

public interface ValueSupplier<V> {
    V get();
}
