/*
 * Converter between AccountStateCommon and a string-keyed map, built on the put, get and require
 * helpers of MapBasedConverter. fill writes every field, with nested values going through their
 * own mappers. decode reads the fields back and applies defaults where optional keys are absent.
 */
package com.sylalor.colornote.sync;

import app.db.convert.MapBasedConverter;

import java.net.URI;
import java.util.Map;

/**
 * Maps the account state the server sends, and the app stores, to and from its map. Only the id,
 * the repository build time and the identities are required.
 */
public class AccountStateCommonMapper extends MapBasedConverter<AccountStateCommon> {
    /**
     * One mapper of each kind per converter instance, reused by every fill and decode.
     */
    private final KeyPairMapper nekMapper = new KeyPairMapper();
    private final AuthIdentitiesMapper identitiesMapper = new AuthIdentitiesMapper();

    @Override
    public void fill(AccountStateCommon state, Map<String, Object> map) {
        putRaw(map, "id", state.id);
        putConverted(map, "nek", state.nek, nekMapper);
        putConverted(map, "created", state.created, TimestampMapper.INSTANCE);
        putConverted(map, "modified", state.modified, TimestampMapper.INSTANCE);
        putConverted(map, "repository_built", state.repositoryBuilt, TimestampMapper.INSTANCE);
        putRaw(map, "notes_count", state.notesCount);
        putConverted(map, "identities", state.identities, identitiesMapper);
        putRaw(map, "license_token", state.licenseTokenString);
        putRaw(map, "realtime_sync_enable", state.realtimeSyncEnable);
        putConverted(map, "realtime_sync_server_url", state.realtimeSyncServerURL, UriConverter.INSTANCE);
    }

    @Override
    public AccountStateCommon decode(Map<String, Object> map) throws SyncException2 {
        // Read as any Number, so an id that arrives as a double or a long still works through
        // longValue; for example, 7.0 gives 7.
        long id = requireTyped(map, "id", Number.class).longValue();
        KeyPair nek = getConverted(map, "nek", nekMapper);
        Timestamp created = getConverted(map, "created", TimestampMapper.INSTANCE);
        Timestamp modified = getConverted(map, "modified", TimestampMapper.INSTANCE);
        // The repository build time and the identities are read with the require helpers, unlike
        // the optional fields around them.
        Timestamp repositoryBuilt = requireConverted(map, "repository_built", TimestampMapper.INSTANCE);
        // Optional: a missing count becomes 0 below, and intValue drops any fraction.
        Number notesCount = getTyped(map, "notes_count", Number.class);
        AuthIdentities identities = requireConverted(map, "identities", identitiesMapper);
        String licenseToken = getTyped(map, "license_token", String.class);
        Boolean realtimeSyncEnable = getTyped(map, "realtime_sync_enable", Boolean.class);
        URI realtimeSyncServerUrl = getConverted(map, "realtime_sync_server_url", UriConverter.INSTANCE);
        // Boolean.TRUE.equals turns a missing or null realtime flag into false.
        return new AccountStateCommon(id, nek, created, modified, repositoryBuilt,
                notesCount == null ? 0 : notesCount.intValue(), identities, licenseToken,
                Boolean.TRUE.equals(realtimeSyncEnable), realtimeSyncServerUrl);
    }
}
