/*
 * Writes app log records to a size-bounded text file and exports that file as gzip-compressed
 * Base64 text. createHandler returns a java.util.logging handler that appends to the file, or
 * truncates the file first when it has grown past maxBytes. compressToBase64 later reads the whole
 * file back.
 */
package com.sylalor.colornote.sync;

import android.util.Base64OutputStream;

import com.sylalor.colornote.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;
import java.util.zip.GZIPOutputStream;

public class LogFileExporter {

    private final File file;
    private final long maxBytes;
    private final Level level;
    private final StreamUtils copier;

    public LogFileExporter(
            File file, long maxBytes, Level level, StreamUtils copier
    ) {
        this.file = file;
        this.maxBytes = maxBytes;
        this.level = level;
        this.copier = copier;
    }

    public Handler createHandler() throws FileNotFoundException {
        // Each line holds the record time in hex right-aligned to 11 characters, the level name
        // right-aligned to 7, the logger name, a tab and the message. Example: millis 255 at INFO
        // gives ff padded to 11 columns, then INFO padded to 7.
        Formatter formatter = new Formatter() {
            @Override
            public String format(LogRecord record) {
                // A null record formats to an empty string rather than throwing.
                if (record == null) return "";
                long timestamp = record.getMillis();
                Level level = record.getLevel();
                String loggerName = record.getLoggerName();

                String message = formatMessage(record);
                return String.format("%11x %7s %s\t%s\n", timestamp, level.getName(), loggerName, message);
            }
        };

        // start over once the file has grown past the size limit, otherwise append
        FileOutputStream stream = file.length() > maxBytes ?
                new FileOutputStream(file) :
                new FileOutputStream(file, true);

        // The size limit is checked only when a handler is created, so the file can grow past
        // maxBytes until the next call. StreamHandler does not flush on each publish, so records
        // reach the file on flush or close.
        BufferedOutputStream buffered = new BufferedOutputStream(stream);
        StreamHandler handler = new StreamHandler(buffered, formatter);
        handler.setLevel(level);

        return handler;
    }

    /**
     * Chains gzip into Base64 into memory; Base64.DEFAULT breaks the encoded text into lines.
     */
    public String compressToBase64() throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        Base64OutputStream base64Stream = new Base64OutputStream(byteStream, android.util.Base64.DEFAULT);
        GZIPOutputStream gzipStream = new GZIPOutputStream(base64Stream);
        try {
            // A missing file throws FileNotFoundException here, and the outer finally still closes
            // the gzip stream.
            InputStream source = new BufferedInputStream(new FileInputStream(file));
            try {
                copier.copy(source, gzipStream);
            } finally {
                source.close();
            }
        } finally {
            // Closing gzip writes its trailer and closes the Base64 stream, which emits the final
            // padding, so the byte array must be read only after this.
            gzipStream.close();
        }

        byte[] bs = byteStream.toByteArray();
        // Base64 output is ASCII, so decoding with the default charset leaves it unchanged.
        return new String(bs);
    }
}
