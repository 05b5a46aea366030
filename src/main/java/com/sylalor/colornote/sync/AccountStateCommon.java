/*
 * Immutable account record shared by AccountState: an id, the note encryption key pair,
 * timestamps, a note count, linked auth identities, realtime sync settings and the raw license
 * token string. Each with method copies every field into a new instance and replaces exactly one,
 * so callers chain them to change several values.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;
import java.net.URI;

public class AccountStateCommon implements Serializable {
  public final long id;
  public final KeyPair nek;
  public final Timestamp created;
  public final Timestamp modified;
  public final Timestamp repositoryBuilt;
  public final int notesCount;

  public final AuthIdentities identities;
  public final boolean realtimeSyncEnable;
  public final URI realtimeSyncServerURL;

  public final String licenseTokenString;

  /**
   * The constructor takes licenseTokenString before the two realtime sync arguments, which differs
   * from the field declaration order. Every with method below passes arguments in this constructor
   * order, so a new field must be added both to the signature and to each copy call.
   */
  public AccountStateCommon(
      long id,
      KeyPair nek,
      Timestamp created,
      Timestamp modified,
      Timestamp repositoryBuilt,
      int notesCount,
      AuthIdentities identities,
      String licenseTokenString,
      boolean realtimeSyncEnable,
      URI realtimeSyncServerURL) {
    this.id = id;
    this.nek = nek;
    this.created = created;
    this.modified = modified;
    this.repositoryBuilt = repositoryBuilt;
    this.notesCount = notesCount;
    this.identities = identities;
    this.realtimeSyncEnable = realtimeSyncEnable;
    this.realtimeSyncServerURL = realtimeSyncServerURL;
    this.licenseTokenString = licenseTokenString;
  }

  public AccountStateCommon withIdentities(AuthIdentities identities) {
    return new AccountStateCommon(
        this.id,
        this.nek,
        this.created,
        this.modified,
        this.repositoryBuilt,
        this.notesCount,
        identities,
        this.licenseTokenString,
        this.realtimeSyncEnable,
        this.realtimeSyncServerURL);
  }

  /**
   * Called by AccountState.withLicense with the raw token string, or with null to clear it.
   */
  public AccountStateCommon withLicenseToken(String newToken) {
    return new AccountStateCommon(
        this.id,
        this.nek,
        this.created,
        this.modified,
        this.repositoryBuilt,
        this.notesCount,
        this.identities,
        newToken,
        this.realtimeSyncEnable,
        this.realtimeSyncServerURL);
  }

  public AccountStateCommon withNek(KeyPair nek) {
    return new AccountStateCommon(
        this.id,
        nek,
        this.created,
        this.modified,
        this.repositoryBuilt,
        this.notesCount,
        this.identities,
        this.licenseTokenString,
        this.realtimeSyncEnable,
        this.realtimeSyncServerURL);
  }

  @Override
  public String toString() {
    // The format string lists realtimeSyncEnable and realtimeSyncServerURL before
    // licenseTokenString, matching the argument order below.
    return String.format(
        "AccountStateCommon(id=%s nek=%s created=%s modified=%s repositoryBuilt=%s notesCount=%s identities=%s realtimeSyncEnable=%s realtimeSyncServerURL=%s licenseTokenString=%s)",
        id,
        nek,
        created,
        modified,
        repositoryBuilt,
        notesCount,
        identities,
        realtimeSyncEnable,
        realtimeSyncServerURL,
        licenseTokenString);
  }
}
