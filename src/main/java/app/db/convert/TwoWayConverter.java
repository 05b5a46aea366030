/*
 * Raw-to-value and value-to-raw conversion with no checked exceptions in either direction.
 */
package app.db.convert;

public interface TwoWayConverter<R, V> {

    V fromRaw(R raw);

    R toRaw(V value);
}
