/*
 * Mutable holder of one sign-in: the account type, its id and the credentials payload. toString
 * reports only whether credentials are present.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;

public class Authentication implements Serializable {
  public AccountType authority;
  public String id;
  public SyncPayload credentials;

  public Authentication(AccountType authority, String id, SyncPayload credentials) {
    this.authority = authority;
    this.id = id;
    this.credentials = credentials;
  }

  Authentication withCredentials(SyncPayload 新的凭据) {
    // An email credential without an email is filled in with this authentication's id and keeps
    // its password, so EmailCredential(null, pw) becomes EmailCredential(id, pw).
    if (新的凭据 instanceof EmailCredential) {
      EmailCredential ec = (EmailCredential) 新的凭据;
      if (ec.email == null) {
        新的凭据 = new EmailCredential(id, ec.password);
      }
    }

    return new Authentication(authority, id, 新的凭据);
  }

  @Override
  public String toString() {
    String hasCredentials = credentials != null ? "yes" : "no";
    return String.format("Authentication(authority=%s id=%s credentials=%s)", authority, id, hasCredentials);
  }
}
