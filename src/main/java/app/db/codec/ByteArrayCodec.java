/*
 * Converts byte arrays to Base64 text and back, mapping I/O failures to exceptions the converter
 * contract allows.
 */
package app.db.codec;

import com.sylalor.colornote.sync.SyncException2;

import java.io.IOException;

public class ByteArrayCodec extends BaseCodec<byte[]> {
    @Override
    public String encode(byte[] v) {
        try {
            // An IOException from encoding is rethrown unchecked because encode declares no
            // checked exceptions.
            return Base64.encode(v, Base64.DO_BREAK_LINES);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] decode(String e) throws SyncException2 {
        try {
            // A decoding IOException becomes SyncException2, the checked type this decode
            // declares.
            return Base64.decode(e, Base64.DONT_GUNZIP);
        } catch (IOException e1) {
            throw new SyncException2(e1);
        }
    }
}
