/*
 * OAuth token that also carries a refresh token; toString renders it as JSON by encoding it first
 * with TokenResponseCodec and then with JsonCodec.
 */
package com.sylalor.colornote.sync;

import com.sylalor.colornote.sync.json.JsonCodec;

import java.util.Map;

public class GoogleToken extends OAuthToken {
  /**
   * Stored as given, with no null check.
   */
  public final String refreshToken;

  public GoogleToken(String accessToken, int expiresIn, Timestamp expiresAt, String refreshToken) {
    super(accessToken, expiresIn, expiresAt);
    this.refreshToken = refreshToken;
  }

  @Override
  public String toString() {
    // Prints the record as JSON as encoded by RecordMapper.
    return new JsonCodec(true).encode(new TokenResponseCodec().encode(this));
  }
}
