/*
 * Holds one encrypted value: the algorithm name, the IV, the ciphertext and a SHA-1 digest.
 * decrypt picks the cipher implementation by the stored algorithm name.
 */
package com.sylalor.colornote.sync;

import app.db.codec.ByteArrayCodec;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;

public class EncryptedPacket implements Serializable {
    final String algorithm;
    final byte[] iv;
    final byte[] encrypted;
    final byte[] sha1;

    public EncryptedPacket(String algorithm, byte[] iv, byte[] encrypted, byte[] sha1) {
        this.algorithm = algorithm;
        this.iv = iv;
        this.encrypted = encrypted;
        this.sha1 = sha1;
    }

    public byte[] decrypt(KeyPair k) throws CryptoException {
        try {
            return PacketCipher.forAlgorithm(algorithm).decrypt(k,
                    this);
        } catch (NoSuchAlgorithmException e) {
            // An algorithm name with no matching cipher comes back as a CryptoException, so
            // callers handle only one checked type.
            throw new CryptoException(e);
        }
    }

    @Override
    public String toString() {
        // Only the digest and algorithm are printed; the IV and ciphertext are left out.
        return String.format("EncryptedPacket(sha1=%s algorithm=%s)", new ByteArrayCodec().encode(sha1), algorithm);
    }
}
