/*
 * Maps each AccountType to its authority string and back; decode searches all values in order and
 * throws SyncException2 carrying the unmatched string.
 */
package com.sylalor.colornote.sync;

import app.db.convert.Converter;

public class AuthorityStringConverter extends Converter<String, AccountType> {
  @Override
  public String encode(AccountType item) {
    return item.authority;
  }

  @Override
  public AccountType decode(String encoded) throws SyncException2 {
    for (AccountType value : AccountType.values()) {
      if (encoded.equals(value.authority)) {
        return value;
      }
    }
    throw new SyncException2(encoded);
  }
}
