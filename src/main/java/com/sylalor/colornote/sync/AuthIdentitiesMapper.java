/*
 * Converts AuthIdentities to and from a string-keyed map, storing each of the four identity maps
 * under the keys "email", "google", "facebook" and "colornote". Each key has its own
 * AuthIdentityMapConverter bound to the matching AccountType, so fill and decode must use the same
 * key-converter pairs for a round trip to work. Decoding builds a new AuthIdentities and copies
 * the decoded entries into its final maps.
 */
package com.sylalor.colornote.sync;

import app.db.convert.MapBasedConverter;

import java.util.Map;

public class AuthIdentitiesMapper extends MapBasedConverter<AuthIdentities> {
  /**
   * One converter per account type, each bound to its AccountType, reused for both directions.
   */
  private final AuthIdentityMapConverter emailConverter = new AuthIdentityMapConverter(AccountType.EMAIL);
  private final AuthIdentityMapConverter googleConverter = new AuthIdentityMapConverter(AccountType.GOOGLE);
  private final AuthIdentityMapConverter facebookConverter = new AuthIdentityMapConverter(AccountType.FACEBOOK);
  private final AuthIdentityMapConverter colornoteConverter = new AuthIdentityMapConverter(AccountType.COLORNOTE);

  @Override
  public void fill(AuthIdentities identity, Map<String, Object> map) {
    putConverted(map, "email", identity.emailIdentities, emailConverter);
    putConverted(map, "google", identity.googleIdentities, googleConverter);
    putConverted(map, "facebook", identity.facebookIdentities, facebookConverter);
    putConverted(map, "colornote", identity.colornoteIdentities, colornoteConverter);
  }

  @Override
  public AuthIdentities decode(Map<String, Object> data) {
    Map<String, AuthIdentity> emailIdentities = getConverted(data, "email", emailConverter);
    Map<String, AuthIdentity> googleIdentities = getConverted(data, "google", googleConverter);
    Map<String, AuthIdentity> facebookIdentities = getConverted(data, "facebook", facebookConverter);
    Map<String, AuthIdentity> colornoteIdentities = getConverted(data, "colornote", colornoteConverter);

    // The identity maps are final fields, so decoded entries are copied in with putAll instead of
    // being assigned.
    AuthIdentities identities = new AuthIdentities();
    identities.emailIdentities.putAll(emailIdentities);
    identities.googleIdentities.putAll(googleIdentities);
    identities.facebookIdentities.putAll(facebookIdentities);
    identities.colornoteIdentities.putAll(colornoteIdentities);

    return identities;
  }
}
