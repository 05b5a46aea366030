/*
 * Immutable description of one sync call from a client. It holds the account and device, the
 * session and client ids, and the repository build timestamp. It also holds the base revision the
 * client last checked out, the items being checked in keyed by a Long, the checkout options, and
 * per-authority etag maps.
 */
package com.sylalor.colornote.sync.protocol;

import com.sylalor.colornote.sync.AccountType;
import com.sylalor.colornote.sync.CheckoutRequestInfo;
import com.sylalor.colornote.sync.ClientSession;
import com.sylalor.colornote.sync.EncryptedPacket;
import com.sylalor.colornote.sync.CheckinItem;
import com.sylalor.colornote.sync.Timestamp;

import java.util.Map;
import java.util.UUID;

public class SyncRequest {
	
	public final ClientSession device;
	public final UUID sessionUUID;
	public final long accountId;
	public final Timestamp repository;
	public final UUID clientUUID;
	public final long baseRevision;
	/**
	 * Each check-in carries an encrypted payload. SyncRequestCodec pairs each item with this map
	 * key as a TaggedPair on the wire.
	 */
	public final Map<Long, CheckinItem<EncryptedPacket>> checkins;
	public final CheckoutRequestInfo properties;
	public final Map<AccountType, Map<String, String>> identitiesEtags;
	
	public SyncRequest(long accountId, ClientSession device, Timestamp repository,
			UUID clientUUID, UUID sessionUUID, CheckoutRequestInfo properties, long baseRevision,
			Map<Long, CheckinItem<EncryptedPacket>> checkins,
			Map<AccountType, Map<String, String>> identitiesEtags) {
		this.device = device;
		this.sessionUUID = sessionUUID;
		this.accountId = accountId;
		this.repository = repository;
		this.clientUUID = clientUUID;
		this.baseRevision = baseRevision;
		this.checkins = checkins;
		this.properties = properties;
		this.identitiesEtags = identitiesEtags;
	}
	
	@Override
	public String toString() {
		// toString logs only the number of check-ins, not their contents. It dereferences checkins
		// and properties, so both must be non-null when it is called.
		return String.format("SyncRequest2(accountId=%s clientUUID=%s sessionUUID=%s baseRevision=%s checkins=%s firstCheckout=%s)", 
				accountId, clientUUID, sessionUUID, baseRevision, checkins.size(), properties.firstCheckout);
	}
	
}
