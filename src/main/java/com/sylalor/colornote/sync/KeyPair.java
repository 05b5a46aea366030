/*
 * Holds the two keys of a packet key pair, which the constructor checks to be exactly 16 and 32
 * bytes long.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;

/**
 * Key pair used for encrypting/decrypting packet.
 */
public class KeyPair implements Serializable {
  final byte[] key128;
  final byte[] key256;

  public KeyPair(byte[] key128, byte[] key256) {
    // A null array fails here with a NullPointerException, before the size checks run.
    int sizeOfKey128 = key128.length;
    int sizeOfKey256 = key256.length;

    if (sizeOfKey128 != 16) {
      String msg = "size of key128 should be 16 bytes; given " + sizeOfKey128 + " bytes";
      throw new IllegalArgumentException(msg);
    }

    if (sizeOfKey256 != 32) {
      String msg = "size of key256 should be 32 bytes; given " + sizeOfKey256 + " bytes";
      throw new IllegalArgumentException(msg);
    }

    // The arrays are cloned here and again in the getters, so changes to a passed or returned
    // array do not reach the stored keys.
    this.key128 = key128.clone();
    this.key256 = key256.clone();
  }

  public static KeyPair generate() {
    byte[] key128 = RandomBytes.randomBytes(128);
    byte[] key256 = RandomBytes.randomBytes(256);
    return new KeyPair(key128, key256);
  }

  public byte[] getKey128() {
    return key128.clone();
  }

  public byte[] getKey256() {
    return key256.clone();
  }
}
