/*
 * Converts a whole id-to-identity table to and from a string-keyed map of plain objects. Keys pass
 * through unchanged. Each value goes through an AuthIdentityConverter built with the given
 * authority, so a non-null authority forces every entry to that authority.
 */
package com.sylalor.colornote.sync;

import app.db.convert.Converter;
import app.db.convert.IdentityConverter;
import app.db.convert.MapConverter;
import app.db.convert.MapFactory;

import java.util.Map;

public class AuthIdentityMapConverter extends Converter<Map<String, Object>, Map<String, AuthIdentity>> {

    private final MapConverter<String, Object, String, AuthIdentity> converter;

    public AuthIdentityMapConverter(AccountType authority) {
        Converter<Map<String, Object>, AuthIdentity> c = new AuthIdentityConverter(authority);
        converter = new MapConverter<String, Object, String, AuthIdentity>(
                MapFactory.instance,
                MapFactory.instance,
                new IdentityConverter<String>(),
                c.erasedView()
        );
    }

    @Override
    public Map<String, Object> encode(Map<String, AuthIdentity> map) {
        return converter.encode(map);
    }

    @Override
    public Map<String, AuthIdentity> decode(Map<String, Object> o) {
        return converter.decode(o);
    }
}
