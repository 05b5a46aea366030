/*
 * Maps a ClientSession to and from a map holding its token under "id" and its client info,
 * converted by ClientInfoConverter, under "info"; decoding throws SyncException2 unless both keys
 * are present.
 */
package com.sylalor.colornote.sync;

import app.db.convert.MapBasedConverter;

import java.util.Map;

public class AccountInfoMapper extends MapBasedConverter<ClientSession> {
    private final ClientInfoConverter infoMapper = new ClientInfoConverter();

    @Override
    public void fill(ClientSession t, Map<String, Object> m) {
        putRaw(m, "id", t.token);
        putConverted(m, "info", t.clientInfo, infoMapper);
    }

    @Override
    public ClientSession decode(Map<String, Object> m) throws SyncException2 {
        String id = requireTyped(m, "id", String.class);
        ClientInfo info = requireConverted(m, "info", infoMapper);
        return new ClientSession(id, info);
    }
}
