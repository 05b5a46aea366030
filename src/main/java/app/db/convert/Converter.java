package app.db.convert;

import com.sylalor.colornote.sync.SyncException2;

import app.sync.error.SyncMessageException;

import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

/**
 * A two way converter that converts class V to type R and type R to V
 */
public abstract class Converter<R, V> implements TwoWayConverter<R, V> {
    /**
     * Never called with null; toRaw returns null before getting here.
     */
    abstract public R encode(V v);
    abstract public V decode(R e) throws SyncMessageException, SyncException2, URISyntaxException, NoSuchAlgorithmException, InvalidKeySpecException;

    @Override
    public V fromRaw(R raw) {
        // Null maps to null without calling decode.
        if (raw == null) return null;
        try {
            return decode(raw);
        } catch (Exception e) {
            // Every decode failure is wrapped and rethrown undeclared, so callers can catch
            // SyncException2 even though fromRaw declares nothing.
            throw sneakyThrow(new SyncException2(e));
        }
    }

    @Override
    public R toRaw(V value) {
        if (value == null) return null;
        return encode(value);
    }

    /**
     * Converts into typeless Converter
     * @return a Converter whose raw type is Object
     */
    public Converter<Object, V> erasedView() {
        // Same conversion, with raw values typed as Object.
        return new Converter<Object, V>() {
            @Override
            public Object encode(V v) {
                return Converter.this.encode(v);
            }

            @SuppressWarnings("unchecked")
            @Override
            public V decode(Object e) throws SyncMessageException, SyncException2, URISyntaxException, NoSuchAlgorithmException, InvalidKeySpecException {
                // The cast is unchecked, so a wrong raw type fails inside the wrapped decode
                // instead of here.
                return Converter.this.decode((R) e);
            }
        };
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the checked exception leaves unchanged; the return
        // type only lets callers write throw.
        throw (T) thrown;
    }
}
