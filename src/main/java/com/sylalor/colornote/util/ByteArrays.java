/*
 * Joins a sequence of byte arrays end to end into one newly allocated array.
 */
package com.sylalor.colornote.util;

public class ByteArrays {
    /**
     * Walks the iterable twice, first to size the result and then to copy, so it must yield the
     * same arrays both times; an empty iterable gives a zero-length array and a null element
     * throws.
     */
    public static byte[] concat(Iterable<byte[]> arrays) {
        int resultLength = 0;
        for(byte[] array: arrays) {
            resultLength += array.length;
        }

        byte[] result = new byte[resultLength];

        int offset = 0;
        for(byte[] array: arrays) {
            int length = array.length;
            System.arraycopy(array, 0, result, offset, length);
            offset += length;
        }

        return result;
    }
}
