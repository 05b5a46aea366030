/*
 * Supplies new lists; the shared instance returns a fresh ArrayList on every call, so no two
 * callers share a list.
 */
package app.db.convert;

import java.util.ArrayList;
import java.util.List;

public interface CollectionFactory {
    <T> List<T> newList();

    static CollectionFactory instance = new CollectionFactory() {
        @Override
        public <T> List<T> newList() {
            return new ArrayList<>();
        }
    };
}
