/*
 * Thrown when a freshly encrypted packet cannot be decrypted back to its original bytes; both
 * constructors use the same fixed message.
 */
package com.sylalor.colornote.sync;

public class UndecryptablePacketException extends CryptoException {
  public UndecryptablePacketException(byte[] original, EncryptedPacket encrypted) {
    super("Undecryptable EncryptedPacket");
  }

  public UndecryptablePacketException(byte[] original, EncryptedPacket encrypted, Throwable cause) {
    super("Undecryptable EncryptedPacket", cause);
  }
}
