/*
 * Maps an EncryptedPacket to a string-keyed map and back, under the keys "algorithm", "iv",
 * "encrypted" and "sha1". The algorithm is stored as is, and the three byte arrays are converted
 * through ByteArrayCodec. decode requires all four keys, so a map missing any of them fails with
 * SyncException2 and no partial packet is built.
 */
package com.sylalor.colornote.sync;

import app.db.codec.ByteArrayCodec;
import app.db.codec.ByteArrayCodec;
import app.db.convert.MapBasedConverter;

import java.util.Map;

public class EncryptedPacketAdapter extends MapBasedConverter<EncryptedPacket> {
    private final ByteArrayCodec encryptedCodec;
    private final ByteArrayCodec stringCodec;

    public EncryptedPacketAdapter() {
        // Two separate codec instances of the same class are used, one for the ciphertext and one
        // for the IV and digest.
        stringCodec = new ByteArrayCodec();
        encryptedCodec = new ByteArrayCodec();
    }

    @Override
    public void fill(EncryptedPacket q, Map<String, Object> map) {

        putRaw(map, "algorithm", q.algorithm);
        putConverted(map, "iv", q.iv, stringCodec);
        putConverted(map, "encrypted", q.encrypted, encryptedCodec);
        putConverted(map, "sha1", q.sha1, stringCodec);
    }

    @Override
    public EncryptedPacket decode(
            Map<String, Object> map) throws SyncException2 {
        String algorithm = requireTyped(map, "algorithm", String.class);

        byte[] iv = requireConverted(map, "iv", stringCodec);
        byte[] encrypted =
                requireConverted(map, "encrypted", this.encryptedCodec);
        byte[] sha1 = requireConverted(map, "sha1", stringCodec);

        return new EncryptedPacket(algorithm, iv, encrypted, sha1);
    }
}
