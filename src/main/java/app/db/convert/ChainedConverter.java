/*
 * Composes two converters: encode runs inner and then outer, while decode runs outer and then
 * inner, so each stage sees only its own raw type.
 */
package app.db.convert;

import com.sylalor.colornote.sync.SyncException2;

import app.sync.error.SyncMessageException;

import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

/**
 * Chained conversion, which is conversion like V -(inner)-> I -(outer)-> R.
 */
public class ChainedConverter<R, I, V> extends Converter<R, V> {
    private final Converter<R, I> outer;
    private final Converter<I, V> inner;

    public ChainedConverter(Converter<R, I> outer, Converter<I, V> inner) {
        this.outer = outer;
        this.inner = inner;
    }

    @Override
    public R encode(V v) {
        // encode is called directly rather than toRaw, so a null intermediate value reaches outer
        // as is instead of short-circuiting to null.
        I i = inner.encode(v);
        return outer.encode(i);

    }

    @Override
    public V decode(R e) throws SyncMessageException, SyncException2, URISyntaxException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Decoding unwinds in the reverse order, and a checked exception from either stage
        // propagates unchanged.
        I i = outer.decode(e);
        return inner.decode(i);
    }

}
