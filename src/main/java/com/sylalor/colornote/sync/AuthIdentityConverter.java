/*
 * Maps an AuthIdentity to and from a plain map holding id and profile, plus an authority entry
 * when no authority is fixed. With a fixed authority that field is neither written nor read, and
 * decode stamps the fixed authority on every result.
 */
package com.sylalor.colornote.sync;

import app.db.convert.MapBasedConverter;

import java.util.Map;

public class AuthIdentityConverter extends MapBasedConverter<AuthIdentity> {

    // null = the authority is written to and read from the map
    private final AccountType authority;

    private final AuthorityStringConverter authorityConverter = new AuthorityStringConverter();
    private final GoogleProfileMapper profileConverter = new GoogleProfileMapper();

    public AuthIdentityConverter(AccountType authority) {
        this.authority = authority;
    }

    @Override
    public void fill(AuthIdentity i, Map<String, Object> m) {
        if (authority == null) {
            putConverted(m, "authority", i.authority, authorityConverter);
        } else {
            // Refuses to encode an identity of a different authority, since the map has no
            // authority field to record it; a null authority on the identity is refused too.
            if (!authority.equals(i.authority)) {
                throw new IllegalArgumentException();
            }
        }
        putRaw(m, "id", i.id);

        putConverted(m, "profile", i.profile, profileConverter);
    }

    @Override
    public AuthIdentity decode(Map<String, Object> m)
            throws SyncException2 {

        AccountType authority = this.authority;
        if (authority == null) {
            authority = requireConverted(m, "authority", authorityConverter);
        }
        String id = requireTyped(m, "id", String.class);
        // The profile is optional and is read with getConverted, unlike the id, which is required.
        FacebookProfile face = getConverted(m, "profile", profileConverter);
        return new AuthIdentity(authority, id, face);
    }
}
