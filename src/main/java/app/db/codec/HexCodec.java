/*
 * Turns each byte into two lower-case hex digits, high nibble first, and parses such text back,
 * reporting bad input as SyncException2.
 */
package app.db.codec;

import com.sylalor.colornote.sync.SyncException2;

/**
 * Bytes as lower-case hexadecimal text.
 */
public class HexCodec extends BaseCodec<byte[]> {
    /**
     * A shared instance, since the codec keeps no state.
     */
    public static final HexCodec instance = new HexCodec();

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    @Override
    public String encode(byte[] bytes) {
        char[] text = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask after the shift drops the sign bits of a negative byte, so byte -1 (0xff)
            // gives the digits 'f','f'.
            text[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
            text[2 * i + 1] = DIGITS[bytes[i] & 0xf];
        }
        return new String(text);
    }

    @Override
    public byte[] decode(String text) throws SyncException2 {
        if (text.length() % 2 != 0) {
            throw new SyncException2("odd length: " + text);
        }
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit accepts either letter case, so "AB" and "ab" both decode to 0xab;
            // any other character yields -1, which is rejected below.
            int high = Character.digit(text.charAt(2 * i), 16);
            int low = Character.digit(text.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new SyncException2("not hexadecimal: " + text);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
