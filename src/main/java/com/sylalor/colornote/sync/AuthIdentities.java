/*
 * Holds the signed-in identities grouped into four maps, one for each supported account type,
 * keyed by string. identitiesFor picks the live map for an AccountType, and getTokensByAuthority
 * walks every AccountType through it to build a map of identity id to profile etag per authority.
 * Callers that change the returned map change this object directly.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AuthIdentities implements Serializable {
  public final HashMap<String, AuthIdentity> emailIdentities = new HashMap<String, AuthIdentity>();
  public final HashMap<String, AuthIdentity> googleIdentities = new HashMap<String, AuthIdentity>();
  public final HashMap<String, AuthIdentity> facebookIdentities = new HashMap<String, AuthIdentity>();
  public final HashMap<String, AuthIdentity> colornoteIdentities = new HashMap<String, AuthIdentity>();

  /**
   * Returns the field itself, not a copy; any AccountType other than these four throws
   * IllegalArgumentException.
   */
  public Map<String, AuthIdentity> identitiesFor(AccountType authority) {
    if (authority == AccountType.EMAIL) {
      return emailIdentities;
    } else if (authority == AccountType.GOOGLE) {
      return googleIdentities;
    } else if (authority == AccountType.FACEBOOK) {
      return facebookIdentities;
    } else if (authority == AccountType.COLORNOTE) {
      return colornoteIdentities;
    } else {
      throw new IllegalArgumentException("unsupported authority: " + authority);
    }
  }

  /**
   * Every AccountType gets an entry, even an empty one, and since each value goes through
   * identitiesFor, an AccountType outside the four supported ones makes this method throw.
   */
  public Map<AccountType, Map<String, String>> getTokensByAuthority() {
    Map<AccountType, Map<String, String>> tokensByAuthority = new HashMap<AccountType, Map<String, String>>();

    for (AccountType authority : AccountType.values()) {
      Map<String, String> authorityTokens = new HashMap<String, String>();
      Map<String, AuthIdentity> identities = identitiesFor(authority);

      for (AuthIdentity identity: identities.values()) {
        FacebookProfile etagProfile = identity.profile;
        // Identities without a profile have no etag to report and are left out.
        if (etagProfile == null)
          continue;

        // Keyed by identity.id rather than by the map key, so two identities with the same id keep
        // only the last etag seen.
        authorityTokens.put(identity.id, etagProfile.etag);
      }
      tokensByAuthority.put(authority, authorityTokens);
    }

    return tokensByAuthority;
  }

  @Override
  public String toString() {
    return String.format("AuthIdentities(email=%s google=%s facebook=%s colornote=%s)",
        emailIdentities, googleIdentities, facebookIdentities, colornoteIdentities);
  }
}
