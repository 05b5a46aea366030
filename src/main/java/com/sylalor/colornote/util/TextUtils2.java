/*
 * Joins values with a separator, taking an Iterable, varargs or an array, and wraps text in
 * parentheses. The vararg and array forms all end in the Iterable loop, where each part is written
 * through its toString.
 */
package com.sylalor.colornote.util;

/**
 * Joining and bracketing of text for SQL and log lines.
 */
public final class TextUtils2 {
    private TextUtils2() {
    }

    public static String join(String separator, Iterable<?> parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            // A separator goes in only once the builder holds text, so leading parts that print as
            // empty get none. For example, join(",", "", "a") gives "a", not ",a". A null part
            // prints as "null".
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(part);
        }
        return sb.toString();
    }

    public static String join(String separator, String... parts) {
        return joinAll(separator, parts);
    }

    public static String joinAll(String separator, Object[] parts) {
        return join(separator, java.util.Arrays.asList(parts));
    }

    public static String wrap(String text) {
        return "(" + text + ")";
    }
}
