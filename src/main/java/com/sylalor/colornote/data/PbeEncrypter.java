/*
 * Wraps one javax.crypto PBE transformation named by the algorithm string. Callers set the salt
 * and iteration count through init, then the password and the mode, and then call doFinal, which
 * builds a fresh key and Cipher from that state on each call. Encryption turns UTF-8 text into
 * Base64 without line breaks, and decryption reverses both steps, so one mode's output is the
 * other's input when salt, iterations and password match. The version field is only carried for
 * the caller and plays no part in the cipher.
 */
package com.sylalor.colornote.data;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based cipher (javax.crypto PBE) for the text of locked notes, built by
 * PbeCipherFactory. The cipher text is kept as Base64. The fixed salts are plain zero bytes: the
 * code holds no value for them.
 */
public class PbeEncrypter {

    public enum CipherMode {
        ENCRYPT, DECRYPT
    }

    /**
     * Passed unchanged to both SecretKeyFactory.getInstance and Cipher.getInstance, so it must
     * name an algorithm that both accept.
     */
    private final String algorithm;
    private byte[] salt;
    private int iterations;
    private String password;
    /**
     * Stays ENCRYPT until setMode is called.
     */
    private CipherMode mode = CipherMode.ENCRYPT;
    private int version;

    public PbeEncrypter(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Returns a new 8-byte array on every call, so a caller that changes it affects no other
     * caller.
     */
    public static byte[] defaultSalt() {
        return new byte[8];
    }

    /**
     * Returns a new 16-byte array on every call.
     */
    public static byte[] defaultIv() {
        return new byte[16];
    }

    /** The password of notes locked while the user has set none (cipher version 1). */
    public static String defaultPassword() {
        return "ColorNote Password";
    }

    /**
     * doFinal needs both values set here.
     */
    public void init(byte[] salt, int iterations) {
        this.salt = salt;
        this.iterations = iterations;
    }

    /**
     * Must be set before doFinal, which calls toCharArray on it.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Writes the same field as setPassword, so whichever of the two runs last decides the key.
     */
    public void setDefaultPassword(String password) {
        this.password = password;
    }

    public void setMode(CipherMode mode) {
        this.mode = mode;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /** The version stored in a locked note's encrypted column. */
    public int getVersion() {
        return version;
    }

    /** Encrypts or decrypts the text by the mode; a wrong password fails to decrypt. */
    public String doFinal(String text) throws GeneralSecurityException {
        // A new factory and Cipher per call keep no state between calls, so a change of mode or
        // password on the same object takes effect on the next call.
        SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(mode == CipherMode.ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                factory.generateSecret(new PBEKeySpec(password.toCharArray())),
                new PBEParameterSpec(salt, iterations));
        if (mode == CipherMode.ENCRYPT) {
            // NO_WRAP gives the Base64 text as a single line, and decrypt mode decodes it with the
            // same flag.
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)),
                    Base64.NO_WRAP);
        }
        // Base64.decode throws IllegalArgumentException on malformed input before the cipher runs.
        return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
    }
}
