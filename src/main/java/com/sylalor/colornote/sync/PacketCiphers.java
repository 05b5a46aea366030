/*
 * Holds one constant, the same instance PacketCipher.forAlgorithm returns for that cipher's name.
 */
package com.sylalor.colornote.sync;

/**
 * The cipher new packets are made with.
 */
public class PacketCiphers {
    public static final PacketCipher DEFAULT = Aes256CbcCipher.INSTANCE;
}
