/*
 * Holds an immutable snapshot of one account: the shared AccountStateCommon record, a hidden flag
 * and the purchased license. Every with method builds a new AccountState and leaves the receiver
 * unchanged. withLicense also rewrites the common record, so that its stored token string and the
 * license field come from the same LicenseToken.
 */
package com.sylalor.colornote.sync;

import com.sylalor.colornote.license2.LicensePurchased;
import com.sylalor.commons.inapppurchase.billing.datatypes.LicenseToken;

import java.io.Serializable;

/**
 *
 * 账号相关数据结构
 *
 */
public class AccountState implements Serializable {
  public final AccountStateCommon common;
  public final boolean hidden;
  public final LicensePurchased license;

  public AccountState(
      AccountStateCommon common,
      boolean hidden,
      LicensePurchased license) {
    this.common = common;
    this.hidden = hidden;
    this.license = license;
  }

  public AccountState withCommon(AccountStateCommon common) {
    return new AccountState(
      common,
      this.hidden,
      this.license);
  }

  public AccountState withHidden(boolean hidden) {
    return new AccountState(
      this.common,
      hidden,
      this.license);
  }

  /*
      本方法 提供了
        * 获取 primitive-LicencePurchased
        * 拿到 raw=原始-token 给 Common(存值)
  */
  public AccountState withLicense(LicenseToken<LicensePurchased> newLicense) {
    // A null token clears both places at once: the common record's token string and the license
    // field are both set to null.
    if (newLicense == null) {
      return new AccountState(
              this.common.withLicenseToken(null),
              this.hidden,
              null);
    } else {
      String licenseTokenString = newLicense.getRaw();
      LicensePurchased licensePurchased = newLicense.getLicense();

      return new AccountState(
              this.common.withLicenseToken(licenseTokenString),
              this.hidden,
              licensePurchased);
    }

  }

  @Override
  public String toString() {
    return String.format("AccountStateLocal(common=%s hidden=%s license=%s)", common, hidden, license);
  }
}
