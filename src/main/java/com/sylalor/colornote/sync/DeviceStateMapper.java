/*
 * Writes a DeviceState into a map and reads it back. Timestamps go through TimestampMapper, the
 * token through AuthTokenMapper, and authentication becomes a nested map holding authority, id and
 * credentials. On decode the authority is read first because it selects the AccountTypeAdapter
 * that reads the credentials, so those two steps must stay in that order.
 */
package com.sylalor.colornote.sync;

import app.db.convert.MapBasedConverter;

import java.util.Map;

/**
 * Maps a device's state to and from its map. The server sends neither credentials nor, at times,
 * a token, so both may be missing; the stored form keeps them.
 */
public class DeviceStateMapper extends MapBasedConverter<DeviceState> {
    private final AuthorityStringConverter authorityMapper = new AuthorityStringConverter();
    private final AuthTokenMapper tokenMapper = new AuthTokenMapper();

    @Override
    public void fill(DeviceState state, Map<String, Object> map) {
        putConverted(map, "created", state.createdTime, TimestampMapper.INSTANCE);
        putConverted(map, "last_synced", state.lastSyncedTime, TimestampMapper.INSTANCE);
        putRaw(map, "state", state.state);
        // When there is no authentication, no nested map is written, and decode then leaves
        // authentication null.
        if (state.authentication != null) {
            Authentication auth = state.authentication;
            Map<String, Object> authMap = newTarget();
            putConverted(authMap, "authority", auth.authority, authorityMapper);
            putRaw(authMap, "id", auth.id);
            // A new adapter is built for each call from this state's authority, so the credentials
            // are encoded in that account type's form.
            putConverted(authMap, "credentials", auth.credentials, new AccountTypeAdapter(auth.authority));
            putRaw(map, "authentication", authMap);
        }
        putConverted(map, "token", state.token, tokenMapper);
        putRaw(map, "rts_token", state.rtsToken);
    }

    @SuppressWarnings("unchecked")
    @Override
    public DeviceState decode(Map<String, Object> map) throws SyncException2 {
        Timestamp created = getConverted(map, "created", TimestampMapper.INSTANCE);
        Timestamp lastSynced = getConverted(map, "last_synced", TimestampMapper.INSTANCE);
        Number state = getTyped(map, "state", Number.class);
        // The raw Map.class lookup makes this an unchecked cast; the nested map is assumed to have
        // the string keys that fill writes.
        Map<String, Object> authMap = getTyped(map, "authentication", Map.class);
        Authentication authentication = null;
        if (authMap != null) {
            AccountType authority = requireConverted(authMap, "authority", authorityMapper);
            String id = requireTyped(authMap, "id", String.class);
            SyncPayload credentials = getConverted(authMap, "credentials", new AccountTypeAdapter(authority));
            authentication = new Authentication(authority, id, credentials);
        }
        ColornoteToken token = getConverted(map, "token", tokenMapper);
        String rtsToken = getTyped(map, "rts_token", String.class);
        // A missing state decodes as 0, and any Number is narrowed to int.
        return new DeviceState(created, lastSynced, state == null ? 0 : state.intValue(),
                authentication, token, rtsToken);
    }
}
