/*
 * Converts bytes to Base64 text and back with the JDK's java.util.Base64 coders, and reports
 * decode failures as IOException.
 */
package app.db.codec;

import java.io.IOException;

/**
 * Base64 text with option flags: DO_BREAK_LINES on encode puts a line break every 76 characters;
 * DONT_GUNZIP on decode takes the bytes as they are. Line breaks are skipped when decoding.
 */
public final class Base64 {
    public static final int DONT_GUNZIP = 4;
    public static final int DO_BREAK_LINES = 8;

    private Base64() {
    }

    public static String encode(byte[] source, int options) throws IOException {
        // With DO_BREAK_LINES the MIME encoder splits the output into 76-character lines joined by
        // a single '\n', with no break after the last line.
        if ((options & DO_BREAK_LINES) != 0) {
            return java.util.Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(source);
        }
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static byte[] decode(String text, int options) throws IOException {
        try {
            // All whitespace is stripped first, so line-broken text decodes to the same bytes; bad
            // characters or padding become an IOException.
            return java.util.Base64.getDecoder().decode(text.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
