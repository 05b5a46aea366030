/*
 * Immutable serializable pair, with helpers that turn pairs into a HashMap and a map into a list
 * of pairs.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Serializable key/value pair.
public class TaggedPair<T, O> implements Serializable {
    public final T first;
    public final O second;

    public TaggedPair(T first, O second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Later pairs overwrite earlier ones with the same first value, so (a,1) then (a,2) yields
     * {a=2}; null keys and values are accepted.
     */
    public static <T,O> HashMap<T,O> toMap(Iterable<TaggedPair<T,O>> pairs) {
        HashMap<T,O> map = new HashMap<>();
        for (TaggedPair<T,O> pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }

    public static <T,O> List<TaggedPair<T,O>> toPairs(Map<T,O> map) {
        List<TaggedPair<T,O>> pairs = new ArrayList<>();
        // Unlike toMap, null keys and values are rejected; a null value throws with the key's text
        // as its message, and pair order follows the map's key iteration.
        for (T key : map.keySet()) {
            O value = map.get(key);
            if (key == null) throw new IllegalArgumentException();
            if (value == null) throw new IllegalArgumentException(key + "");
            pairs.add(new TaggedPair<T,O>(key, value));
        }
        return pairs;
    }

    @Override
    public String toString() {
        return String.format("TaggedObject(%s %s)", first, second);
    }
}
