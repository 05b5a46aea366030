/*
 * Encodes ClientInfo as a map of four string fields and rebuilds it on decode. The
 * colornoteVersion field travels under the key colornote_version and userAgent under user_agent.
 */
package com.sylalor.colornote.sync;

import app.db.convert.MapBasedConverter;

import java.util.Map;

public class ClientInfoConverter extends MapBasedConverter<ClientInfo> {

    @Override
    public void fill(ClientInfo i, Map<String, Object> m) {
        putRaw(m, "platform", i.platform);
        putRaw(m, "type", i.type);
        putRaw(m, "colornote_version", i.colornoteVersion);
        putRaw(m, "user_agent", i.userAgent);
    }

    @Override
    public ClientInfo decode(Map<String, Object> m)
            throws SyncException2 {
        // Every field is read with requireTyped, so all four keys must be present as strings.
        String platform = requireTyped(m, "platform", String.class);
        String type = requireTyped(m, "type", String.class);
        String version = requireTyped(m, "colornote_version", String.class);
        String userAgent = requireTyped(m, "user_agent", String.class);
        return new ClientInfo(platform, type, version, userAgent);
    }
}
