/*
 * Converter that returns its input unchanged in both directions.
 */
package app.db.convert;

public class IdentityConverter<T> extends Converter<T, T> {

    @Override
    public T encode(T v) {
        return v;
    }

    @Override
    public T decode(T e) {
        return e;
    }

}
