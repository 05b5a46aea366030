package app.db.convert;

import com.sylalor.colornote.sync.SyncException2;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts i32 to STRING and STRING to i32
 */
public class IntStringConverter extends Converter<String, Integer> {
    /**
     * Reverse lookup built from the same pairs as stringByInt.
     */
    private final Map<String, Integer> intByString;
    private final Map<Integer, String> stringByInt;

    private IntStringConverter(Map<String, Integer> intByString, Map<Integer, String> stringByInt) {
        this.intByString = intByString;
        this.stringByInt = stringByInt;
    }

    /**
     * Make a converter with pair of integer codes and STRING values
     * @param codes Values to be converted to Strings
     * @param values Values to be converted to int
     * @return IntStringConverter
     */
    public static IntStringConverter of(int[] codes, String[] values) {
        // The arrays are paired by position and must have equal length.
        int length = codes.length;
        if (length != values.length) throw new IllegalArgumentException();
        Map<Integer, String> m1 = new HashMap<>();
        Map<String, Integer> m2 = new HashMap<>();
        for (int i = 0; i < length; i++) {
            int code = codes[i];
            String value = values[i];
            // A repeated code or string keeps its last pair, so the two maps can disagree; for
            // codes {1,2} and strings {"a","a"}, "a" decodes to 2 while 1 still encodes to "a".
            m1.put(code, value);
            m2.put(value, code);
        }
        return new IntStringConverter(m2, m1);
    }

    @Override
    public String encode(Integer v) {
        String s = stringByInt.get(v);
        // An unknown code is a programming error, so it throws unchecked.
        if (s == null) throw new IllegalArgumentException();
        return s;
    }

    @Override
    public Integer decode(String e) throws SyncException2 {
        Integer i = intByString.get(e);
        if (i == null) {
            // An unknown string is treated as bad sync data and carries the input text.
            throw new SyncException2(e);
        }
        return i;
    }
}
