/*
 * Stores a URI as its ASCII string, with any non-ASCII characters percent-encoded, and parses it
 * back; malformed text raises URISyntaxException.
 */
package com.sylalor.colornote.sync;

import app.db.codec.BaseCodec;

import java.net.URI;
import java.net.URISyntaxException;

public class UriConverter extends BaseCodec<URI> {
  public static final UriConverter INSTANCE = new UriConverter();

  @Override
  public String encode(URI original) {
    return original.toASCIIString();
  }

  @Override
  public URI decode(String data) throws URISyntaxException {
    return new URI(data);
  }
}
