/*
 * Reads and writes rows of the SyncAccount table and keeps the notes table in step with account
 * changes. Rows are decoded by tokenStore and encoded either by accountValuesWriter or, for the
 * account state alone, by accountMapper, while dataWriter supplies SQL fragments. The same ids
 * list is passed to the row reader and to every SELECT. The transactional update methods share one
 * pattern: load the stored row with requireAccount, merge the change, update exactly one row,
 * re-read it, dispatch AccountChanged and only then mark the transaction successful. Lookups skip
 * rows that fail to decode, and the hidden flag of the account state decides whether a row counts
 * as the active or the linked account.
 */
package com.sylalor.colornote.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.sylalor.colornote.data.NoteQueries;
import com.sylalor.colornote.store.api.NoteItem;
import com.sylalor.colornote.store.api.SyncConnection;
import com.sylalor.colornote.store.api.SyncConnectionFactory;
import com.sylalor.colornote.store.error.ProcessingException;
import com.sylalor.colornote.license2.LicensePurchased;
import com.sylalor.colornote.license.SignedLicenseDecoder;
import com.sylalor.colornote.util.Optional;
import com.sylalor.colornote.util.Exceptional;
import com.sylalor.colornote.util.callback.Callback;
import com.sylalor.colornote.sync.errors.AuthRequired;
import com.sylalor.commons.inapppurchase.billing.datatypes.LicenseToken;

import app.billing.PurchaseException;
import app.billing.SyncCauseException;
import app.async.BackgroundFuture;
import app.db.codec.UuidCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountManager {

    private static final Logger LOG = Logger.getLogger("ColorNote.AccountManagerNG");

    /**
     * Handed both to tokenStore at construction and to each selectSyncAccountSql call, so the row
     * reader and the generated queries are built from one shared list.
     */
    private final List<String> ids = new ArrayList<String>();

    private final AccountCursorReader tokenStore = AccountCursorReader.fromColumnNames(ids);
    private final AccountStateValuesWriter accountMapper = AccountStateValuesWriter.forFbUserName();
    private final FbAccessWriter fbAccessWriter = FbAccessWriter.forFbAccess();
    private final AuthTokenWriter authTokenWriter = AuthTokenWriter.forAuthToken();
    /**
     * Encodes a whole account row by combining the three writers above. createAccount and the
     * update paths use it, while resetAccountRevision writes only the account state through
     * accountMapper.
     */
    private final AccountWriter accountValuesWriter =
            AccountWriter.create(authTokenWriter, accountMapper, fbAccessWriter);
    private final NoteQueries dataWriter = new NoteQueries();

    /**
     * Never throws; it returns null when the signed string is absent, when no decoder is supplied,
     * or when decoding fails. A PurchaseException is logged as a warning and a SyncCauseException
     * as severe. createAccount treats every null the same way and builds the account with a null
     * license.
     */
    private LicenseToken<LicensePurchased> verifyLicense(SignedLicenseDecoder verifier,
            String signed) {
        if (signed == null) {
            return null;
        }
        if (verifier == null) {
            LOG.log(Level.WARNING, "LicenseTokenVerifier is missing: can't verify license token");
            return null;
        }
        try {
            return verifier.decodeSigned(signed, LicensePurchased.class);
        } catch (PurchaseException e) {
            LOG.log(Level.WARNING, "", e);
            return null;
        } catch (SyncCauseException e) {
            LOG.log(Level.SEVERE, "", e);
            return null;
        }
    }

    public Account createAccount(NoteItem db, EventRegistry deviceEvent,
            SignedLicenseDecoder verifier, UUID deviceId, SyncPayload payload,
            AccountStateCommon accountState, DeviceState deviceState) throws ProcessingException {

        // New credentials are attached only when a payload is given; with a null payload the
        // existing authentication is carried over unchanged.
        deviceState = deviceState.withAuthentication(payload != null
                ? deviceState.authentication.withCredentials(payload)
                : deviceState.authentication);

        LicenseToken<LicensePurchased> signedLicense =
                verifyLicense(verifier, accountState.licenseTokenString);
        LicensePurchased license = (signedLicense != null) ? signedLicense.getLicense() : null;

        // The account is built before the transaction starts, and its row id comes from
        // accountState.id rather than from the database, so the insert below must produce that
        // same id.
        Account account = new Account(accountState.id, 0,
                deviceId, deviceState.token, accountState.repositoryBuilt,
                new AccountState(accountState, false, license), deviceState);

        ContentValues values = new ContentValues();
        // Values are encoded once, outside the transaction, so an encoding failure leaves the
        // database untouched.
        accountValuesWriter.writeValues(values, account);

        db.beginTransaction();
        Account accountToReturn;
        try {
            // If the returned row id differs from account.id, ProcessingException is thrown. The
            // finally block then ends the transaction without marking it successful, so the insert
            // is discarded.
            long id = db.insert("SyncAccount", null, values);
            if (id != account.id) {
                throw new ProcessingException();
            }
            // Re-reads the stored row so that the caller and the listeners get the account as
            // decoded from the database, not the in-memory copy.
            accountToReturn = requireAccount(db, account.id);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Dispatched only after the transaction has ended. If any step above throws, no event is
        // sent.
        deviceEvent.dispatch(SyncEventType.AccountChanged, accountToReturn);
        return accountToReturn;
    }

    public void deleteAccount(NoteItem db, long id) throws ProcessingException {
        db.beginTransaction();
        try {
            // Runs the revision-marking statement built for -1 and then deletes the account row
            // inside the same transaction, so either both changes persist or neither does.
            deleteAccountData(db, -1);
            String equalsSql = dataWriter.equalsValue("_id", id);
            db.delete("SyncAccount", equalsSql, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Unlike deleteAccount, this opens no transaction and touches no note data. Exactly one row
     * must be deleted, so an id with no row (0 deleted) throws ProcessingException.
     */
    public void removeAccountRow(NoteItem db, long accountId) throws ProcessingException {
        String equalsSql = dataWriter.equalsValue("_id", accountId);
        int deleted = db.delete("SyncAccount", equalsSql, null);
        if (deleted != 1) {
            throw new ProcessingException();
        }
    }

    /**
     * Walks all account rows in query order and returns the first one that decodes and is not
     * hidden. Rows that throw SyncException2 while decoding are skipped, and null is returned when
     * no row qualifies. The cursor is closed in finally on every path.
     */
    public Account findActiveAccount(SyncConnection db) throws ProcessingException {
        String selectSql = dataWriter.selectSyncAccountSql(ids);
        Cursor cursor = db.queryRaw(selectSql, null);
        try {
            // Position -1 is before the first row, so the first moveToNext lands on row 0 even if
            // the cursor had already been moved.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                Account account;
                try {
                    account = tokenStore.readRow(cursor);
                } catch (SyncException2 e) {
                    continue;
                }
                if (!account.accountState.hidden) {
                    return account;
                }
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Hands a task that calls loadAccount to BackgroundFuture.submit together with callback. A
     * missing active account comes back as an empty Optional rather than null, and the returned
     * Future lets the caller wait for or cancel the work.
     */
    public Future<Optional<Account>> loadAccountAsync(
            final SyncConnectionFactory connectionFactory,
            Callback<Exceptional<Optional<Account>>> callback) {
        return BackgroundFuture.submit(new Callable<Optional<Account>>() {
            @Override
            public Optional<Account> call() throws ProcessingException {
                SyncConnection connection = connectionFactory.openReadable();
                try {
                    return Optional.ofNullable(loadAccount(connectionFactory));
                } finally {
                    connection.close();
                }
            }
        }, callback);
    }

    /**
     * The readable connection lives only for this lookup and is closed in finally, even when
     * findActiveAccount throws.
     */
    public Account loadAccount(SyncConnectionFactory connectionFactory)
            throws ProcessingException {
        SyncConnection connection = connectionFactory.openReadable();
        try {
            return findActiveAccount(connection);
        } finally {
            connection.close();
        }
    }

    /**
     * Same scan as findActiveAccount with the hidden test inverted: it returns the first decodable
     * row whose state is hidden, or null if there is none.
     */
    public Account findLinkedAccount(SyncConnection db) throws ProcessingException {
        String selectSql = dataWriter.selectSyncAccountSql(ids);
        Cursor cursor = db.queryRaw(selectSql, null);
        try {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                Account account;
                try {
                    account = tokenStore.readRow(cursor);
                } catch (SyncException2 e) {
                    continue;
                }
                if (account.accountState.hidden) {
                    return account;
                }
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Within one transaction, the account is loaded, marked sync-enabled and its state columns are
     * rewritten, which must touch exactly one row. Then every note gets revision 0 and dirty 3.
     * Any failure rolls back both steps.
     */
    public void resetAccountRevision(NoteItem db, EventRegistry deviceEvent, long id)
            throws ProcessingException {
        db.beginTransaction();
        try {
            Account account = requireAccount(db, id);
            account = account.withSyncEnabled(true);
            ContentValues values = new ContentValues();
            // Only accountMapper is applied, to accountState alone, rather than the full
            // accountValuesWriter used by the other update paths.
            accountMapper.writeValues(values, account.accountState);
            int updated = db
                    .update("SyncAccount", values, dataWriter.equalsValue("_id",
                            account.id), null);
            if (updated != 1) {
                throw new ProcessingException();
            }
            // The event carries a null account and fires before the notes reset and before commit.
            deviceEvent.dispatch(SyncEventType.AccountChanged, null);
            ContentValues revisionValues = new ContentValues();
            revisionValues.put("revision", 0L);
            revisionValues.put("dirty", 3);
            // There is no WHERE clause, so every row of notes is reset, not only the notes linked
            // to this account. The count is only logged.
            updated = db.update("notes", revisionValues, null, null);
            LOG.log(Level.FINE, "{0} notes updated(reset).", updated);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns null when no row has this id. Throws SyncException2 when the row exists but
     * cannot be decoded; callers map that to their own error.
     */
    Account queryAccount(SyncConnection db, long accountKey) throws SyncException2,
            ProcessingException {
        String accountSql = dataWriter.selectSyncAccountSql(ids);
        String equalsSql = dataWriter.equalsValue("_id", accountKey);
        // Appends a WHERE on _id to the shared SELECT, and only the first matching row is decoded.
        String sql = accountSql + dataWriter.whereSql(equalsSql);
        Cursor cursor = db.queryRaw(sql, null);
        try {
            // An empty result is the normal not-found case and yields null. A non-empty cursor
            // that still cannot move to its first row is treated as a database failure.
            if (cursor.getCount() == 0) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                throw new ProcessingException();
            }
            return tokenStore.readRow(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Maps both a missing row and an undecodable row to AuthRequired, so callers get the same
     * error in both cases, unlike requireAccount, which reports them as ProcessingException.
     */
    Account requireAuthenticatedAccount(SyncConnection db, long id) throws AuthRequired,
            ProcessingException {
        Account account;
        try {
            account = queryAccount(db, id);
        } catch (SyncException2 e) {
            throw new AuthRequired("Auth Required");
        }
        if (account == null) {
            throw new AuthRequired("Auth Required");
        }
        return account;
    }

    /**
     * Strict lookup used inside the transactions here: it never returns null. An undecodable row
     * becomes a ProcessingException that wraps the cause, and a missing row becomes a plain
     * ProcessingException.
     */
    Account requireAccount(SyncConnection db, long id) throws ProcessingException {
        Account account;
        try {
            account = queryAccount(db, id);
        } catch (SyncException2 e) {
            throw new ProcessingException(e);
        }
        if (account == null) {
            throw new ProcessingException();
        }
        return account;
    }

    /**
     * Binds the encoded UUID, then null, then the id, in that order, to the prepared
     * updateClientUuidSql, so they must match that statement's placeholder order. Returns true
     * only when exactly one row changed.
     */
    public boolean updateAccountUuid(NoteItem db, long id, UUID clientUuid) throws
            ProcessingException {
        String sql = dataWriter.updateClientUuidSql;
        Object uuidObject = UuidCodec.instance.encode(clientUuid);
        int updated = db.updateRaw(sql, new Object[]{uuidObject, null, Long.valueOf(id)});
        return updated == 1;
    }

    /**
     * Executes the SQL from markRevisionSql for this id with no bind arguments and returns the
     * number of rows changed. It opens no transaction of its own, which is why deleteAccount wraps
     * it in one.
     */
    public int deleteAccountData(NoteItem db, long id) throws ProcessingException {
        String deleteAccountSql = dataWriter.markRevisionSql(id);
        return db.updateRaw(deleteAccountSql, new Object[]{});
    }

    /**
     * Shared merge path for updateAccountCredentials and applyAccountUpdate. Fields the caller
     * leaves null are filled from the stored row, so a partial update never wipes them. The merged
     * account is written with sync disabled and the given license applied.
     */
    Account applyAccountChange(NoteItem db, EventRegistry deviceEvent, AccountStateCommon
            accountState, DeviceState deviceState,
            LicenseToken<LicensePurchased> license) throws ProcessingException {

        Account accountToReturn;
        db.beginTransaction();
        try {
            Account account = requireAccount(db, accountState.id);
            // requireAccount queried by accountState.id; this check also requires the decoded row
            // to carry that same id.
            if (account.id != accountState.id) {
                throw new ProcessingException();
            }
            // Fills nek, identities and token from the stored row only when the caller passed null
            // for them.
            if (accountState.nek == null) {
                accountState = accountState.withNek(account.accountState.common.nek);
            }
            if (accountState.identities == null) {
                accountState = accountState.withIdentities(account.accountState.common.identities);
            }
            if (deviceState.token == null) {
                deviceState = deviceState.withToken(account.deviceState.token);
            }
            // When the caller has no credentials, the whole stored authentication replaces the
            // caller's, not just its credentials field.
            if (deviceState.authentication.credentials == null) {
                deviceState = deviceState.withAuthentication(account.deviceState.authentication);
            }
            account = account.withDeviceKey(accountState, deviceState).withSyncEnabled(false)
                    .withPurchase(license);
            ContentValues values = new ContentValues();
            accountValuesWriter.writeValues(values, account);
            int updated = db.update("SyncAccount", values,
                    dataWriter.equalsValue("_id", account.id), null);
            if (updated != 1) {
                throw new ProcessingException();
            }
            accountToReturn = requireAccount(db, account.id);
            // Listeners receive null for a hidden account and the re-read account otherwise. The
            // event fires inside the transaction, before commit.
            if (accountToReturn.accountState.hidden) {
                deviceEvent.dispatch(SyncEventType.AccountChanged, null);
            } else {
                deviceEvent.dispatch(SyncEventType.AccountChanged, accountToReturn);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return accountToReturn;
    }

    /**
     * Sets only base_revision, with no transaction. It throws ProcessingException unless exactly
     * one row changed, for example when the id has no row.
     */
    void updateBaseRevision(NoteItem db, long accountId, long newBaseRevision) throws
            ProcessingException {
        ContentValues values = new ContentValues();
        values.put("base_revision", newBaseRevision);
        int updated = db.update("SyncAccount", values,
                dataWriter.equalsValue("_id", accountId), null);
        if (updated != 1) {
            throw new ProcessingException();
        }
    }

    /**
     * Replaces the stored license with the given token inside a transaction. The license's account
     * id must equal accountKey; otherwise an IllegalArgumentException is thrown and nothing is
     * committed.
     */
    public Account updateAccountWithLicense(NoteItem db, EventRegistry deviceEvent,
            long accountKey,
            LicenseToken<LicensePurchased> license) throws ProcessingException {
        // Read before the transaction begins, so a null license fails with a NullPointerException
        // before any database work.
        long accountKeyFromPurchase = license.getLicense().getAccountId();

        Account accountToReturn;
        db.beginTransaction();
        try {
            Account account = requireAccount(db, accountKey);
            if (accountKeyFromPurchase != account.id) {
                throw new IllegalArgumentException();
            }
            account = account.withPurchase(license);
            LOG.log(Level.FINE, "accountUpdate: {0}", account.accountState.common.licenseTokenString);
            LOG.log(Level.FINE, "accountUpdate: {0}", account.accountState.license);
            ContentValues values = new ContentValues();
            accountValuesWriter.writeValues(values, account);
            int updated = db.update("SyncAccount", values,
                    dataWriter.equalsValue("_id", account.id), null);
            if (updated != 1) {
                throw new ProcessingException();
            }
            accountToReturn = requireAccount(db, account.id);
            if (accountToReturn.accountState.hidden) {
                deviceEvent.dispatch(SyncEventType.AccountChanged, null);
            } else {
                deviceEvent.dispatch(SyncEventType.AccountChanged, accountToReturn);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return accountToReturn;
    }

    /**
     * Same load, write, re-read and dispatch sequence as updateAccountWithLicense, but it applies
     * withPurchase(null) and has no account-id check.
     */
    public Account refreshAccount(NoteItem db, EventRegistry deviceEvent, long accountKey) throws
            ProcessingException {

        Account accountToReturn;
        db.beginTransaction();
        try {
            Account account = requireAccount(db, accountKey);
            account = account.withPurchase(null);
            LOG.log(Level.FINE, "accountUpdate: {0}", account.accountState.common.licenseTokenString);
            LOG.log(Level.FINE, "accountUpdate: {0}", account.accountState.license);
            ContentValues values = new ContentValues();
            accountValuesWriter.writeValues(values, account);
            int updated = db.update("SyncAccount", values,
                    dataWriter.equalsValue("_id", account.id), null);
            if (updated != 1) {
                throw new ProcessingException();
            }
            accountToReturn = requireAccount(db, account.id);
            if (accountToReturn.accountState.hidden) {
                deviceEvent.dispatch(SyncEventType.AccountChanged, null);
            } else {
                deviceEvent.dispatch(SyncEventType.AccountChanged, accountToReturn);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return accountToReturn;
    }

    /**
     * Writes base_revision and the millis of repositoryBuilt in one update, with no transaction.
     * Exactly one row must change.
     */
    public void updateRepository(NoteItem db, long accountId, Timestamp repositoryBuilt, long
            newBaseRevision) throws ProcessingException {
        ContentValues values = new ContentValues();
        values.put("base_revision", newBaseRevision);
        values.put("repository_built", repositoryBuilt.millis);

        int updated = db.update("SyncAccount", values,
                dataWriter.equalsValue("_id", accountId), null);
        if (updated != 1) {
            throw new ProcessingException();
        }
    }

    /**
     * Attaches the new credentials before the merge, so when they are non-null applyAccountChange
     * keeps them instead of restoring the stored authentication.
     */
    public Account updateAccountCredentials(NoteItem db, EventRegistry deviceEvent,
            SyncPayload credentials, AccountStateCommon accountState, DeviceState state,
            LicenseToken<LicensePurchased> license) throws ProcessingException {
        state = state.withAuthentication(state.authentication.withCredentials(credentials));
        return applyAccountChange(db, deviceEvent, accountState, state, license);
    }

    /**
     * Passes the state through untouched, so any null fields are filled from the stored row during
     * the merge.
     */
    Account applyAccountUpdate(NoteItem db, EventRegistry deviceEvent, AccountStateCommon
            accountState, DeviceState state,
            LicenseToken<LicensePurchased> license) throws ProcessingException {
        return applyAccountChange(db, deviceEvent, accountState, state, license);
    }
}
