/*
 * Converts an Authentication to and from a map with the keys authority, id and credentials.
 */
package com.sylalor.colornote.sync;

import app.db.convert.MapBasedConverter;

import java.util.Map;

public class AuthenticationMapper extends MapBasedConverter<Authentication> {
  private final AuthorityStringConverter authorityMapper = new AuthorityStringConverter();

  @Override
  public void fill(Authentication o, Map<String, Object> target) {
    AccountType authority = o.authority;
    // The credentials converter is built on each call from the authority, because the way
    // credentials are encoded depends on the account type.
    AccountTypeAdapter credentialsMapper = new AccountTypeAdapter(authority);

    putConverted(target, "authority", o.authority, authorityMapper);
    putRaw(target, "id", o.id);
    putConverted(target, "credentials", o.credentials, credentialsMapper);
  }

  @Override
  public Authentication decode(Map<String, Object> apiData) throws SyncException2 {
    // Authority must be decoded first, since the credentials converter below is built from it.
    AccountType authority = requireConverted(apiData, "authority", authorityMapper);
    AccountTypeAdapter credentialsMapper = new AccountTypeAdapter(authority);

    String id = requireTyped(apiData, "id", String.class);
    SyncPayload credentials = requireConverted(apiData, "credentials", credentialsMapper);

    return new Authentication(authority, id, credentials);
  }
}
