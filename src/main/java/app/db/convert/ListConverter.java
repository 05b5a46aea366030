/*
 * Converts lists element by element through toRaw and fromRaw, so null elements stay null, and
 * builds each result list from a factory.
 */
package app.db.convert;

import java.util.List;

/**
 * Converter wrapper for List. Each element is converted with the element converter.
 */
public class ListConverter<R, V> extends Converter<List<Object>, List<V>> {
    private final TwoWayConverter<R, V> elementConverter;
    /**
     * Factories for the raw and decoded result lists; wrap passes the shared ArrayList factory for
     * both.
     */
    private final CollectionFactory objectListFactory;
    private final CollectionFactory valueListFactory;

    public ListConverter(TwoWayConverter<R, V> elementConverter, CollectionFactory objectListFactory, CollectionFactory valueListFactory) {
        this.objectListFactory = objectListFactory;
        this.valueListFactory = valueListFactory;
        this.elementConverter = elementConverter;
    }

    public static <R, V> ListConverter<R, V> wrap(Converter<R, V> c) {
        CollectionFactory f = CollectionFactory.instance;
        return new ListConverter<>(c, f, f);
    }

    @Override
    public List<Object> encode(List<V> v) {
        // Order is kept: element i of the input becomes element i of the output, so [a, null]
        // encodes to [raw(a), null].
        List<Object> l = objectListFactory.newList();
        for (V element : v) {
            R e = elementConverter.toRaw(element);
            l.add(e);
        }
        return l;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<V> decode(List<Object> e) {
        List<V> l = valueListFactory.newList();
        for (Object o : e) {
            // The unchecked cast to R is erased and checks nothing, so a wrong element type only
            // fails inside the element converter.
            R v = castUnchecked(o);
            // With a Converter element converter, fromRaw rethrows decode failures as an
            // undeclared SyncException2, so one bad element aborts the whole list.
            V ve = elementConverter.fromRaw(v);
            l.add(ve);
        }
        return l;
    }

    @SuppressWarnings("unchecked")
    private <T> T castUnchecked(final Object o) {
        return (T) o;
    }
}
