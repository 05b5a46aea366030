/*
 * Email and password credential used as a sync payload. It has value equality over both fields and
 * a toString that masks the password.
 */
package com.sylalor.colornote.sync;

public class EmailCredential extends SyncPayload {
  public final String email;
  public String password;

  public EmailCredential(String email) {
    this(email, null);
  }

  public EmailCredential(String email, String password) {
    this.email = email;
    this.password = password;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;

    // Compares exact classes, so a subclass instance never equals an EmailCredential, even when
    // the fields match.
    if (obj.getClass() != EmailCredential.class) return false;

    EmailCredential o = (EmailCredential) obj;

    if (email == null) {
      if (o.email != null) {
        return false;
      }
    } else if (!email.equals(o.email)) {
      return false;
    }

    if (password == null) {
      if (o.password != null) {
        return false;
      }
    } else if (!password.equals(o.password)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((email == null) ? 0 : email.hashCode());
    result = prime * result + ((password == null) ? 0 : password.hashCode());
    return result;
  }

  @Override
  public String toString() {
    // A set password always prints as four asterisks and a null one prints as null, so logs show
    // only whether a password is present.
    return "EmailCredential [email=" + email + ", password=" + (password == null ? null : "****") + "]";
  }
}
