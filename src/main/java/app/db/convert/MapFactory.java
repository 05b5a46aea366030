/*
 * Supplies new maps; the shared instance returns a fresh HashMap on every call, which allows null
 * keys and values.
 */
package app.db.convert;

import java.util.HashMap;
import java.util.Map;

public interface MapFactory {
    <K, V> Map<K, V> newMap();

    static MapFactory instance = new MapFactory() {
        @Override
        public <K, V> Map<K, V> newMap() {
            return new HashMap<>();
        }
    };
}
