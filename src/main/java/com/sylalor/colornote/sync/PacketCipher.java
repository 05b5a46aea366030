/*
 * Abstract cipher for EncryptedPacket values. forAlgorithm maps an algorithm name to its one known
 * implementation, Aes256CbcCipher, and throws for any other name.
 */
package com.sylalor.colornote.sync;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encrypts note text into packets and back; a packet names the algorithm that made it.
 */
public abstract class PacketCipher {

    public static PacketCipher forAlgorithm(String algorithm) throws NoSuchAlgorithmException {
        // The name must match exactly, including case; a null name fails the match and reaches the
        // throw.
        if (Aes256CbcCipher.INSTANCE.getAlgorithm().equals(algorithm)) {
            return Aes256CbcCipher.INSTANCE;
        }
        throw new NoSuchAlgorithmException(algorithm);
    }

    public abstract EncryptedPacket encrypt(KeyPair keyPair, byte[] plainData) throws CryptoException;

    public abstract byte[] decrypt(KeyPair keyPair, EncryptedPacket encrypted) throws CryptoException;

    public abstract String getAlgorithm();

    /**
     * Helper for subclasses. SHA-1 is one of the digests every Java platform must provide, so the
     * checked exception is not expected in practice.
     */
    protected static byte[] sha1(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }
}
