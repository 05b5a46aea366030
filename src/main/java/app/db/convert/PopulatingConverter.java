/*
 * Encodes by creating an empty target with newTarget and having fill write the value into it;
 * decoding stays abstract for subclasses.
 */
package app.db.convert;

public abstract class PopulatingConverter<R, V> extends Converter<R, V> {
    abstract public R newTarget();
    abstract public void fill(V in, R out);

    @Override
    public R encode(V v) {
        R result = newTarget();
        fill(v, result);
        return result;
    }

}
