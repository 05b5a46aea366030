/*
 * Encrypts and decrypts strings with a fixed KeyPair. encrypt checks each packet by decrypting it
 * straight away with the same cipher and key, and throws UndecryptablePacketException on a
 * mismatch. encryptWithRetry repeats that check up to three times.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;
import java.util.Arrays;

class EncryptedPacketCodec implements Serializable {
  final KeyPair key;

  EncryptedPacketCodec(KeyPair key) {
    this.key = key;
  }

  private final PacketCipher cipher = PacketCiphers.DEFAULT;

  public String decrypt(EncryptedPacket encrypted) throws CryptoException {
    byte[] bytes = encrypted.decrypt(key);
    return new String(bytes);
  }

  /**
   * Encrypt a value and check that the result decrypts back to the original.
   *
   * @return encrypt(s)
   * @throws CryptoException KeyPair is invalid (not compatible with encrypted data)
   */
  EncryptedPacket encrypt(String s) throws CryptoException {
    byte[] original = s.getBytes();
    EncryptedPacket encrypted = cipher.encrypt(key, original);

    byte[] recovered;
    try {
      recovered = cipher.decrypt(this.key, encrypted);
    } catch (CryptoException canHappen) {
      throw new UndecryptablePacketException(original, encrypted, canHappen);
    }

    if (!Arrays.equals(original, recovered)) {
      throw new UndecryptablePacketException(original, encrypted);
    }

    return encrypted;
  }

  EncryptedPacket encryptWithRetry(String s) throws CryptoException {
    // Three attempts in all: failures take the count from 3 to 2 to 1 to 0, and the third failure
    // rethrows. Any other CryptoException leaves at once.
    int triesRemains = 3;
    while (true) {
      try {
        return encrypt(s);
      } catch (UndecryptablePacketException e) {
        triesRemains = triesRemains - 1;
        if (triesRemains <= 0) {
          throw e;
        }
      }
    }
  }
}
