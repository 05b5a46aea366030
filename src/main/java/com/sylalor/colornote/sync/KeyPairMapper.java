/*
 * Converts a KeyPair to and from a map with the keys key128 and key256; each byte array goes
 * through ByteArrayCodec.
 */
package com.sylalor.colornote.sync;

import app.db.codec.ByteArrayCodec;
import app.db.convert.MapBasedConverter;

import java.util.Map;

public class KeyPairMapper extends MapBasedConverter<KeyPair> {

  @Override
  public void fill(KeyPair o, Map<String, Object> target) {
    putConverted(target, "key128", o.key128, new ByteArrayCodec());
    putConverted(target, "key256", o.key256, new ByteArrayCodec());
  }

  @Override
  public KeyPair decode(Map<String, Object> apiData) throws SyncException2 {
    byte[] key128 = requireConverted(apiData, "key128", new ByteArrayCodec());
    byte[] key256 = requireConverted(apiData, "key256", new ByteArrayCodec());
    // Decoding goes through the KeyPair constructor, so a key of the wrong length fails with
    // IllegalArgumentException.
    return new KeyPair(key128, key256);
  }
}
