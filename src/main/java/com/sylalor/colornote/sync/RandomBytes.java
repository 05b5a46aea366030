/*
 * Fills bits / 8 bytes from one shared SecureRandom, rounding down; for example, 256 gives 32
 * bytes and 100 gives 12.
 */
package com.sylalor.colornote.sync;

import java.security.SecureRandom;

/**
 * Key material from a SecureRandom.
 */
public class RandomBytes {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] randomBytes(int bits) {
        byte[] bytes = new byte[bits / 8];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
