/*
 * Flattens an Account into ContentValues for a database row. Scalar fields go straight into named
 * columns. Id, token, account state and device state are handed to their own ValuesWriters in a
 * fixed order, and create wires in the standard column names.
 */
package com.sylalor.colornote.sync;

import android.content.ContentValues;

import app.db.codec.UuidCodec;

import com.sylalor.colornote.util.Optional;
import com.sylalor.colornote.store.ValuesWriter;

public class AccountWriter implements ValuesWriter<Account> {
    private final ValuesWriter<Long> idWriter;
    private final String baseRevisionColumn;
    private final String clientUuidColumn;
    private final String repositoryBuiltColumn;

    // an empty value means no token
    private final ValuesWriter<Optional<ColornoteToken>> tokenWriter;

    private final ValuesWriter<AccountState> accountStateWriter;
    private final ValuesWriter<DeviceState> deviceStateWriter;

    public AccountWriter(
            ValuesWriter<Long> idWriter,
            String baseRevisionColumn,
            String clientUuidColumn,
            String repositoryBuiltColumn,
            ValuesWriter<Optional<ColornoteToken>> tokenWriter,
            ValuesWriter<AccountState> accountStateWriter,
            ValuesWriter<DeviceState> deviceStateWriter) {
        this.idWriter = idWriter;
        this.baseRevisionColumn = baseRevisionColumn;
        this.clientUuidColumn = clientUuidColumn;
        this.repositoryBuiltColumn = repositoryBuiltColumn;
        this.tokenWriter = tokenWriter;
        this.accountStateWriter = accountStateWriter;
        this.deviceStateWriter = deviceStateWriter;
    }

    /**
     * Binds the id writer to the _id column and the scalar fields to base_revision, client_uuid
     * and repository_built.
     */
    public static AccountWriter create(
            AuthTokenWriter tokenWriter,
            AccountStateValuesWriter accountStateWriter,
            FbAccessWriter deviceStateWriter) {
        ColumnLongWriter idWriter = new ColumnLongWriter("_id");
        return new AccountWriter(idWriter,
                "base_revision",
                "client_uuid",
                "repository_built",
                tokenWriter,
                accountStateWriter,
                deviceStateWriter
        );
    }

    @Override
    public void writeValues(ContentValues values, Account a) {
        idWriter.writeValues(values, a.id);
        values.put(baseRevisionColumn, a.baseRevision);
        // The UUID is stored in its UuidCodec text form.
        values.put(clientUuidColumn, UuidCodec.instance.encode(a.clientUuid));
        // Only the repository timestamp's millis are stored, so repository must be non-null.
        values.put(repositoryBuiltColumn, a.repository.millis);

        // Wraps a possibly null token so that tokenWriter always receives a non-null Optional.
        tokenWriter.writeValues(values, Optional.ofNullable(a.token));

        accountStateWriter.writeValues(values, a.accountState);
        deviceStateWriter.writeValues(values, a.deviceState);
    }
}
