/*
 * Immutable snapshot of a sync account: row id, base revision, client UUID, optional token,
 * repository timestamp, account state and per-device state. Identity lookups all start from the
 * device state's current authentication, whose authority and id select an entry in the account
 * state's identity table. Display helpers fall back to the raw key id when no richer data exists.
 * Every with* method returns a new Account and leaves this one unchanged.
 */
package com.sylalor.colornote.sync;

import com.sylalor.colornote.license2.LicensePurchased;
import com.sylalor.commons.inapppurchase.billing.datatypes.LicenseToken;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Account implements Serializable {
    public final long id;
    public final long baseRevision;
    public final UUID clientUuid;
    public final ColornoteToken token;
    public final Timestamp repository;
    public final AccountState accountState;
    public final DeviceState deviceState;

    public Account(long id, long baseRevision, UUID clientUuid,
                   ColornoteToken token, Timestamp repository, AccountState accountState, DeviceState deviceState) {
        this.id = id;
        this.baseRevision = baseRevision;
        this.clientUuid = clientUuid;
        this.token = token;
        this.repository = repository;
        this.accountState = accountState;
        this.deviceState = deviceState;
    }

    /**
     * Returns null without any lookup when the key has no id; otherwise looks the id up among the
     * identities of the key's authority.
     */
    private AuthIdentity findIdentity(Authentication p) {
        AccountType authority = p.authority;
        String id = p.id;
        if (id != null) {
            return identitiesOf(authority).get(id);
        } else {
            return null;
        }
    }

    /**
     * Every accessor goes through here, so deviceState and its authentication are assumed
     * non-null.
     */
    private Authentication getCurrentKey() {
        return deviceState.authentication;
    }

    /**
     * A missing identity table yields a fresh empty map, so callers can look up or iterate without
     * null checks.
     */
    private Map<String, AuthIdentity> identitiesOf(AccountType type) {
        AuthIdentities identities = accountState.common.identities;
        if (identities == null) return new HashMap<String, AuthIdentity>();
        return identities.identitiesFor(type);
    }

    /**
     * Email keys show their id directly. Other authorities use the stored profile's full name,
     * falling back to the key id at each missing step: no identity, no profile or no name. The
     * result can still be null if the key id is.
     */
    private String getDisplayName() {
        Authentication key = getCurrentKey();

        if (key.authority == AccountType.EMAIL) {
            return key.id;
        }

        AuthIdentity identity = findIdentity(key);
        if (identity == null) return key.id;
        FacebookProfile profile = identity.profile;
        if (profile == null) return key.id;
        String fullName = profile.fullName;
        if (fullName == null) return key.id;
        return fullName;
    }

    public AccountType getAuthority() {
        return getCurrentKey().authority;
    }

    public AuthIdentity getIdentity() {
        return findIdentity(getCurrentKey());
    }

    public String getKeyId() {
        String id = getCurrentKey().id;
        return id == null ? "" : id;
    }

    /**
     * Turns a null display name into an empty string.
     */
    public String getDisplayNameSafe() {
        String r = getDisplayName();
        if (r == null) return "";
        return r;
    }

    public String findPreferredEmail() {
        String r = null;
        for (String e : identitiesOf(AccountType.EMAIL).keySet()) {
            if (e != null && (e.contains("gmail.com") || e.contains("googlemail.com") || r == null)) {
                r = e;
            }
        }
        return r;
    }

    public Map<AccountType, Map<String, String>> getIdentityMap() {
        AuthIdentities identities = accountState.common.identities;
        if (identities == null) return new HashMap<AccountType, Map<String, String>>();

        return identities.getTokensByAuthority();
    }

    public Account withSyncEnabled(boolean enabled) {
        return new Account(id, baseRevision, clientUuid, token, repository, accountState.withHidden(enabled), deviceState);
    }

    public boolean isPremium() {
        return accountState.hidden;
    }

    public Account withPurchase(LicenseToken<LicensePurchased> p) {
        return new Account(id, baseRevision, clientUuid, token, repository,
                accountState.withLicense(p),
                deviceState);
    }

    /**
     * Rejects common state that belongs to another account id. The token comes from the new device
     * state and replaces this account's token, while id, revision, UUID and repository carry over.
     */
    Account withDeviceKey(AccountStateCommon c, DeviceState s) {
        if (this.id != c.id) throw new IllegalArgumentException();
        AccountState accountState = this.accountState.withCommon(c);
        ColornoteToken token = s.token;
        return new Account(id, baseRevision, clientUuid, token, repository, accountState, s);
    }

    /**
     * Prints only whether a token is present, never its value.
     */
    @Override
    public String toString() {
        return String.format("Account(id=%s token=%s accountState=%s deviceState=%s)",
                id,
                (token != null) ? "yes" : "null",
                accountState,
                deviceState);
    }
}
