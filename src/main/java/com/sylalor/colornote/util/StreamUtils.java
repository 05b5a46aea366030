/*
 * Copies an input stream into an output stream in 8 KB chunks, and readAll collects a whole stream
 * into a byte array using that copy. Neither method closes or flushes the streams; the caller owns
 * them.
 */
package com.sylalor.colornote.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copying with a fixed buffer, through one shared instance.
 */
public class StreamUtils {
    public static final StreamUtils INSTANCE = new StreamUtils();

    private static final int BUFFER_SIZE = 8192;

    public void copy(InputStream in, OutputStream out) throws IOException {
        // A fresh buffer on each call lets the shared INSTANCE serve several threads at once.
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        // read returns -1 only at end of stream; a read of 0 bytes just loops again.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    public byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }
}
