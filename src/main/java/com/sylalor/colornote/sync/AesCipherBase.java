/*
 * Implements packet encryption and decryption with AES in CBC mode and PKCS5 padding, and leaves
 * it to subclasses to build the SecretKey from a KeyPair. Encryption makes a fresh random IV for
 * each call and returns an EncryptedPacket holding the subclass's algorithm label, the IV, the
 * ciphertext and a SHA-1 of the plaintext. Decryption reverses this using the packet's own IV,
 * then checks the recomputed digest against the stored one. Padding and block-size failures
 * surface as CryptoException; setup failures become unchecked exceptions.
 */
package com.sylalor.colornote.sync;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

abstract class AesCipherBase extends PacketCipher {

    @Override
    public byte[] decrypt(KeyPair keyPair, EncryptedPacket encrypted) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKey key = createSecretKey(keyPair);

            // CBC needs the same IV that was used to encrypt, so it is read from the packet rather
            // than generated.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(encrypted.iv));
            byte[] plainData = cipher.doFinal(encrypted.encrypted);

            // A wrong key can still unpad to plausible bytes, so the digest comparison is what
            // confirms the plaintext matches what was encrypted.
            byte[] digest = sha1(plainData);

            if (!Arrays.equals(digest, encrypted.sha1)) {
                throw new DigestMismatchException(encrypted.sha1, digest);
            }
            return plainData;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            // In this method a rejected key becomes IllegalArgumentException, while encrypt maps
            // the same failure to RuntimeException.
            throw new IllegalArgumentException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        } catch (IllegalBlockSizeException e) {
            // Truncated or corrupt ciphertext, or a wrong key that breaks the padding, arrives
            // here and is reported as a checked CryptoException.
            throw new CryptoException(e);
        } catch (BadPaddingException e) {
            throw new CryptoException(e);
        }
    }

    @Override
    public EncryptedPacket encrypt(KeyPair keyPair, byte[] plainData) throws CryptoException {
            // The digest below is computed over this copy rather than over plainData.
            byte[] plainDataCopy = plainData.clone();
        try {
            String algorithm = getAlgorithm();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKey key = createSecretKey(keyPair);
            SecureRandom random = new SecureRandom();
            // The IV length follows the cipher's block size, which is 16 bytes for AES.
            byte[] iv = new byte[cipher.getBlockSize()];

            // A new IV per call means encrypting the same data twice yields different ciphertexts.
            random.nextBytes(iv);

            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainData);

            byte[] digest = sha1(plainDataCopy);
            return new EncryptedPacket(algorithm, iv, encrypted, digest);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        } catch (IllegalBlockSizeException e) {
            throw new CryptoException(e);
        } catch (BadPaddingException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Called on every encrypt and decrypt, so subclasses decide which bytes of the KeyPair become
     * the AES key.
     */
    public abstract SecretKey createSecretKey(KeyPair keyPair);
}
