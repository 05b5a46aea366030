/*
 * Supplies the shared AES/CBC encrypt and decrypt logic with a key built from the pair's 256-bit
 * key bytes, and gives the algorithm label that is stored in each packet.
 */
package com.sylalor.colornote.sync;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class Aes256CbcCipher extends AesCipherBase {
  public static final Aes256CbcCipher INSTANCE = new Aes256CbcCipher();

    @Override
    public SecretKey createSecretKey(KeyPair keyPair) {
        byte [] key256bit = keyPair.getKey256();
        return new SecretKeySpec(key256bit, "AES");
    }

    @Override
    public String getAlgorithm() {
        return "AES256_CBC_PKCS5";
    }
}
