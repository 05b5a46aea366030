/*
 * Converts a sync payload to and from a string-keyed map, using the codec for the account type
 * fixed at construction. fill casts the payload to that type's credential class, so passing a
 * payload of another subtype throws ClassCastException. decode returns the matching codec's
 * result. For a type outside the three cases, decode throws SyncException2 while fill leaves the
 * map unchanged.
 */
package com.sylalor.colornote.sync;

import app.db.convert.MapBasedConverter;

import java.util.Map;

public class AccountTypeAdapter extends MapBasedConverter<SyncPayload> {

    /**
     * Each codec is built once here and reused, though only the one matching accountType is ever
     * used.
     */
    private final CredentialsCodec emailAdapter;
    private final TokenResponseCodec googleAdapter;
    private final AccessTokenMapper facebookAdapter;

    private final AccountType accountType;

    public AccountTypeAdapter(AccountType accountType) {
        this.accountType = accountType;
        emailAdapter = new CredentialsCodec();
        googleAdapter = new TokenResponseCodec();
        facebookAdapter = new AccessTokenMapper();
    }

    @Override
    public void fill(SyncPayload payload, Map<String, Object> map) {
        switch (accountType) {
            case EMAIL:
                EmailCredential email = (EmailCredential) payload;
                emailAdapter.fill(email, map);
                break;
            case GOOGLE:
                GoogleToken google = (GoogleToken) payload;
                googleAdapter.fill(google, map);
                break;
            case FACEBOOK:
                AccessToken facebook = (AccessToken) payload;
                facebookAdapter.fill(facebook, map);
                break;
        }
    }

    @Override
    public SyncPayload decode(Map<String, Object> map) throws SyncException2 {
        switch (accountType) {
            case EMAIL:
                return emailAdapter.decode(map);
            case GOOGLE:
                return googleAdapter.decode(map);
            case FACEBOOK:
                return facebookAdapter.decode(map);
            default:
                throw new SyncException2();
        }

    }
}
