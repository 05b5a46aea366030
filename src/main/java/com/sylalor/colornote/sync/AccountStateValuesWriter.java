/*
 * Stores an AccountState in one ContentValues column as a JSON string. LicenseMapper first turns
 * the state into a map, and JsonCodec then serializes that map.
 */
package com.sylalor.colornote.sync;

import android.content.ContentValues;

import com.sylalor.colornote.sync.json.JsonCodec;
import com.sylalor.colornote.store.ValuesWriter;

import java.util.Map;

public class AccountStateValuesWriter implements ValuesWriter<AccountState> {
  private final String column;
  private final LicenseMapper mapper;
  private final JsonCodec mapEncoder;

  public AccountStateValuesWriter(String column) {
    this.column = column;
    this.mapper = new LicenseMapper();
    this.mapEncoder = new JsonCodec(true);
  }

  public static AccountStateValuesWriter forFbUserName() {
    return new AccountStateValuesWriter("fb_user_name");
  }

  @Override
  public void writeValues(ContentValues values, AccountState license) {
    // The cast expects LicenseMapper.encode to return a Map with String keys; any other shape
    // fails here with a ClassCastException.
    Map<String , Object> map = (Map<String, Object>) mapper.encode(license);
    String encodedValue= mapEncoder.encode(map);
    values.put(column, encodedValue);
  }
}
