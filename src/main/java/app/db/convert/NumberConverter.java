/*
 * Converts between Number objects and one of the six primitive wrapper types. The constructor
 * limits numberClass to Byte, Short, Integer, Long, Float or Double; decode widens or narrows any
 * Number into that type through box, while encode only casts to Number and returns the value as
 * is. The static helpers checkNumber, convertTo and convertObject do the same narrowing for a
 * class chosen per call, and ClassConverter uses them.
 */
package app.db.convert;

import com.sylalor.colornote.sync.SyncException2;

/**
 * Handles java.lang.Number conversion.
 * @param <V> Boxed primitive numeric type. e.g. Integer, Long, Double, Float etc.
 */
public class NumberConverter<V extends Number> extends Converter<Object, Object> {
    /**
     * One of the six wrapper classes accepted by the constructor; box branches on it.
     */
    private final Class<V> numberClass;

    // Constructs the Integer and Long converters once when the class loads
    static {
        new NumberConverter<>(Integer.class);
        new NumberConverter<>(Long.class);
    }

    public NumberConverter(Class<V> numberClass) {
        boolean valid = numberClass.equals(Byte.class) || numberClass.equals(Short.class)
                || numberClass.equals(Integer.class) || numberClass.equals(Long.class)
                || numberClass.equals(Float.class) || numberClass.equals(Double.class);
        // Any other Number type, such as BigDecimal, is rejected here, so box's
        // IllegalStateException branch is not reached for a constructed instance.
        if (!valid) throw new UnsupportedOperationException(numberClass + "");

        this.numberClass = numberClass;
    }

    public static Number checkNumber(Object e) throws SyncException2 {
        Number d;
        try {
            // Casting a non-Number throws ClassCastException, which becomes SyncException2; a null
            // passes the cast and is returned as null.
            d = (Number) e;
        } catch (RuntimeException ex) {
            throw new SyncException2();
        }
        return d;
    }

    /**
     * Uses Number's primitive accessors, which truncate and wrap: Double 3.9 to Integer gives 3,
     * and Long 300 to Byte gives 44.
     */
    public static Number convertTo(Number d, Class<? extends Number> cls) throws ConversionException {
        if (cls.equals(Byte.class)) {
            return d.byteValue();
        } else if (cls.equals(Short.class)) {
            return d.shortValue();
        } else if (cls.equals(Integer.class)) {
            return d.intValue();
        } else if (cls.equals(Long.class)) {
            return d.longValue();
        } else if (cls.equals(Float.class)) {
            return d.floatValue();
        } else if (cls.equals(Double.class)) {
            return d.doubleValue();
        } else {
            // Thrown for any class outside the six wrappers; ClassConverter catches it and falls
            // back to a plain cast.
            throw new ConversionException(cls + "");
        }
    }

    @SuppressWarnings("unchecked")
    public static <V> V convertObject(Object e, Class<? extends V> cls) throws ConversionException, SyncException2 {
        // A non-Number class is a caller error and fails unchecked, unlike an unsupported Number
        // subclass, which gives ConversionException.
        if (!Number.class.isAssignableFrom(cls)) throw new IllegalArgumentException(cls + "");
        // A null e passes checkNumber and then throws NullPointerException in convertTo for any of
        // the six classes.
        Number v = NumberConverter.checkNumber(e);
        return (V) NumberConverter.convertTo(v, (Class<Number>) cls);
    }

    @Override
    public Object encode(Object v) {
        // The cast to Number throws for other types, but the (V) cast is erased, so a Double
        // passes through an Integer converter unchanged.
        Number d = (Number) v;
        asNumber((V) d);
        return d;
    }

    @Override
    public Object decode(Object e) {
        // Unlike encode, decode converts: Long 7 decoded by an Integer converter returns Integer
        // 7. A non-Number throws ClassCastException, which Converter.fromRaw wraps in
        // SyncException2.
        Number d = (Number) e;
        return box(d);
    }

    /**
     * Each branch reads the matching primitive and boxes it, with the same truncation and wrapping
     * as convertTo.
     */
    public V box(Number n) {
        if (numberClass.equals(Byte.class)) {
            return (V) (Byte) n.byteValue();
        } else if (numberClass.equals(Short.class)) {
            return (V) (Short) n.shortValue();
        } else if (numberClass.equals(Integer.class)) {
            return (V) (Integer) n.intValue();
        } else if (numberClass.equals(Long.class)) {
            return (V) (Long) n.longValue();
        } else if (numberClass.equals(Float.class)) {
            return (V) (Float) n.floatValue();
        } else if (numberClass.equals(Double.class)) {
            return (V) (Double) n.doubleValue();
        } else {
            throw new IllegalStateException();
        }

    }

    public Number asNumber(V n) {
        return n;
    }

}
