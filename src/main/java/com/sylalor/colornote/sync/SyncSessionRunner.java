/*
 * Runs one account's sync as a loop of rounds against one NoteItem. Each round reads the account
 * afresh, so it uses the base revision that the previous round's checkout stored. The rounds share
 * one CommitStage, the statistics, the two id sets and the conflicts map. The stages are cleared
 * at the end of every round and again if anything throws.
 */
package com.sylalor.colornote.sync;

import com.sylalor.colornote.license.SignedLicenseDecoder;
import com.sylalor.colornote.license2.LicensePurchased;
import com.sylalor.colornote.store.api.NoteItem;
import com.sylalor.colornote.store.error.ProcessingException;
import com.sylalor.colornote.sync.jsonrpc.JsonRpcClient;
import com.sylalor.colornote.sync.jsonrpc.JsonRpcErrorException;
import com.sylalor.colornote.sync.protocol.SyncRequest;
import com.sylalor.colornote.sync.protocol.SyncRequestCodec;
import com.sylalor.colornote.sync.protocol.SyncResult;
import com.sylalor.colornote.sync.protocol.SyncResultCodec;
import com.sylalor.commons.inapppurchase.billing.datatypes.LicenseToken;
import com.sylalor.commons.reporter.Reporter;

import app.billing.PurchaseException;
import app.billing.SyncCauseException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One sync of an account: in rounds, stages a batch of changed notes, sends them encrypted with
 * the "sync" call, applies the check-in results and the check-outs the server sends back, and
 * stores the new base revision and account state. Rounds go on while notes are checked in.
 */
public class SyncSessionRunner {
    private static final Logger LOG = Logger.getLogger("ColorNote.SyncSession");
    private static final int BATCH_SIZE = 100;

    /**
     * Called once per round with the number of rounds done and a total that is one higher while
     * another round will follow.
     */
    public interface ProgressCallback {
        void onProgress(int current, int total);
    }

    private final UUID sessionId;
    private final Reporter reporter;
    private final EventRegistry eventRegistry;
    private final NoteItem db;
    private final long accountId;
    /**
     * Called every round to describe the device in the request; any exception it throws is wrapped
     * in ProcessingException.
     */
    private final Callable<ClientSession> clientSession;
    private final Runnable onSyncStart;
    private final JsonRpcClient<ColornoteToken> rpcClient;
    private final SignedLicenseDecoder licenseDecoder;
    private final ProgressCallback progress;
    private final String syncType;
    /**
     * Records start, request and end markers; no end marker is recorded when the session throws.
     */
    private final SyncTracker tracker;
    private final AccountManager accountManager = new AccountManager();

    public SyncSessionRunner(UUID sessionId, Reporter reporter, EventRegistry eventRegistry,
            NoteItem db, long accountId, Callable<ClientSession> clientSession, Runnable onSyncStart,
            JsonRpcClient<ColornoteToken> rpcClient, SignedLicenseDecoder licenseDecoder,
            ProgressCallback progress, String syncType, SyncTracker tracker) {
        this.sessionId = sessionId;
        this.reporter = reporter;
        this.eventRegistry = eventRegistry;
        this.db = db;
        this.accountId = accountId;
        this.clientSession = clientSession;
        this.onSyncStart = onSyncStart;
        this.rpcClient = rpcClient;
        this.licenseDecoder = licenseDecoder;
        this.progress = progress;
        this.syncType = syncType;
        this.tracker = tracker;
    }

    /**
     * @throws SyncException the server ordered this device to wipe its data
     */
    public SyncSessionResult call() throws JsonRpcErrorException, SyncException,
            ProcessingException {
        onSyncStart.run();
        tracker.record("SyncSession.start");
        // One stage serves every round; its change callback becomes a DatabaseChanged event with
        // no payload.
        CommitStage stage = new CommitStage(reporter, new Runnable() {
            @Override
            public void run() {
                eventRegistry.dispatch(SyncEventType.DatabaseChanged, null);
            }
        });
        SyncResultStatistics stats = new SyncResultStatistics();
        // These collections persist across rounds. In conflicts, a later server copy for the same
        // note UUID replaces an earlier one.
        Set<Long> checkedIn = new HashSet<Long>();
        Set<Long> notCheckedIn = new HashSet<Long>();
        Map<UUID, SyncItem<EncryptedPacket>> conflicts = new HashMap<UUID, SyncItem<EncryptedPacket>>();
        SyncResult lastResult = null;
        // Set only when the loop ends normally; the finally block reads it to decide whether to
        // clear the stages.
        boolean succeeded = false;
        try {
            int round = 0;
            while (true) {
                final Account account = accountManager.requireAccount(db, accountId);
                KeyPair nek = account.accountState.common.nek;
                try {
                    // Receives the ids that earlier rounds collected in notCheckedIn. A
                    // CommitException is wrapped so that call declares only ProcessingException.
                    stage.markDirty(db, BATCH_SIZE, notCheckedIn);
                } catch (StageCommitter.CommitException e) {
                    throw new ProcessingException(e);
                }
                Map<Long, CheckinItem<String>> staged = stage.exportStages(db);
                // Built each round with the current nek, so a key that changes between rounds is
                // picked up.
                CheckinResultTranslator translator = new CheckinResultTranslator(
                        new EncryptedPacketCodec(nek));
                Map<Long, CheckinItem<EncryptedPacket>> checkins = translator.decryptResults(staged);

                ClientSession device;
                try {
                    device = clientSession.call();
                } catch (Exception e) {
                    throw new ProcessingException(e);
                }
                SyncRequest request = new SyncRequest(account.id, device, account.repository,
                        account.clientUuid, sessionId,
                        new CheckoutRequestInfo(account.baseRevision == 0, syncType),
                        account.baseRevision, checkins, account.getIdentityMap());
                tracker.record("SyncSession.request");
                SyncResult result = rpcClient.call("sync", request, account.token,
                        new SyncRequestCodec().erasedView(), new SyncResultCodec().erasedView());
                lastResult = result;
                // A wipeout command stops the session before any result is committed; the finally
                // block clears the stages, and the SyncException reaches the caller.
                if (result.commands.contains("wipeout")) {
                    throw new SyncException();
                }

                Map<Long, StageResult> committed = stage.commitAll(db,
                        translator.decodeCheckins(result.checkins));
                stats.add(stage.mergeCounts(committed, checkedIn, notCheckedIn, conflicts));

                // Each revision the dock reports is stored at once as the account's base revision.
                CheckoutDock dock = new CheckoutDock(reporter, new RevisionListener() {
                    @Override
                    public void onRevision(long revision) throws ProcessingException {
                        accountManager.updateBaseRevision(db, account.id, revision);
                    }
                }, nek);
                SyncRecordMap checkedOut = dock.checkoutAll(db, result.headRevision, result.checkouts);
                stats.checkoutCount += checkedOut.version;
                conflicts.putAll(checkedOut.records);

                // result.account is dereferenced here for the licence string; decodeLicense may
                // return null.
                accountManager.applyAccountUpdate(db, eventRegistry, result.account, result.device,
                        decodeLicense(result.account.licenseTokenString));
                stage.clearStages(db);

                round += 1;
                // For example, a round that sent check-ins reports (1, 2), and a final empty round
                // n reports (n, n).
                progress.onProgress(round, round + (checkins.isEmpty() ? 0 : 1));
                // The loop ends only after a round with no check-ins, so every session closes with
                // a request that sends no notes.
                if (checkins.isEmpty()) {
                    break;
                }
            }
            succeeded = true;
        } finally {
            // On success the last round has already cleared the stages; after an exception they
            // are cleared here, and the exception then continues.
            if (!succeeded) {
                stage.clearStages(db);
            }
        }
        tracker.record("SyncSession.end");
        return new SyncSessionResult(lastResult, stats);
    }

    /**
     * The licence the server sent, or null when there is none or it does not verify.
     */
    private LicenseToken<LicensePurchased> decodeLicense(String signed) {
        if (signed == null || licenseDecoder == null) {
            return null;
        }
        try {
            return licenseDecoder.decodeSigned(signed, LicensePurchased.class);
        } catch (PurchaseException | SyncCauseException e) {
            LOG.log(Level.WARNING, "license token not accepted", e);
            return null;
        }
    }
}
