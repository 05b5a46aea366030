/*
 * Base for codecs between strings and values, usable both as a Converter and as a TwoWayConverter.
 */
package app.db.codec;

import app.db.convert.Converter;
import app.db.convert.TwoWayConverter;

public abstract class BaseCodec<V> extends Converter<String, V> implements TwoWayConverter<String, V> {
}
