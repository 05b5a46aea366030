/*
 * OAuthToken subclass whose only addition is toString, which prints the token through
 * TokenResponseFormat.standard and JsonCodec.
 */
package com.sylalor.colornote.sync;

import com.sylalor.colornote.sync.json.JsonCodec;

import java.util.Map;

/**
 * A record whose toString prints its standard token response encoding as JSON.
 */
public class AccessToken extends OAuthToken {
    public AccessToken(String key, int version, Timestamp payload) {
        super(key, version, payload);
    }

    @Override
    public String toString() {

        // The map is built from the current fields on every call, so the printed text is never
        // cached.
        Map<String, Object> raw = TokenResponseFormat.standard.encode(this);
        // The true flag is passed to JsonCodec when the encoded map is printed.
        return new JsonCodec(true).encode(raw);
    }
}
