/*
 * Converts by casting: encode casts to the model class, and decode casts to the value class, first
 * trying numeric conversion when that class is a Number.
 */
package app.db.convert;

import com.sylalor.colornote.sync.SyncException2;

public class ClassConverter<R, V> extends Converter<R, V> {
    private final Class<R> modelClass;
    private final Class<V> valueClass;

    public ClassConverter(Class<R> modelClass, Class<V> valueClass) {
        this.modelClass = modelClass;
        this.valueClass = valueClass;
    }

    @Override
    public R encode(V v) {
        return modelClass.cast(v);
    }

    @Override
    public V decode(R e) throws SyncException2 {
        // For a Number target, such as Integer 5 with valueClass Long, convertObject returns 5L
        // where a plain cast would fail; a non-Number input throws SyncException2 from there.
        if (Number.class.isAssignableFrom(valueClass)) {
            try {
                return NumberConverter.convertObject(e, valueClass);
            } catch (ConversionException ex) {
                // do nothing
            }
        }
        // Reached for non-numeric targets or for Number classes that convertTo rejects, such as
        // BigDecimal; a failed cast becomes SyncException2.
        try {
            return valueClass.cast(e);
        } catch (ClassCastException ex) {
            throw new SyncException2(ex);
        }
    }
}
