/*
 * Converts a SyncRequest to and from the map sent as sync parameters. Scalars go in raw, UUIDs go
 * through UuidCodec, the timestamp goes through TimestampMapper, and nested objects go through
 * their own mappers. Check-ins are a map in SyncRequest but a list on the wire. fill turns the map
 * into TaggedPair entries and converts each one, and decode reverses this with TaggedPair.toMap.
 */
package com.sylalor.colornote.sync.protocol;

import app.db.codec.UuidCodec;
import app.db.convert.Converter;
import app.db.convert.ListConverter;
import app.db.convert.MapBasedConverter;

import com.sylalor.colornote.sync.AccountInfoMapper;
import com.sylalor.colornote.sync.AccountType;
import com.sylalor.colornote.sync.AuthorityMapCodec;
import com.sylalor.colornote.sync.CheckoutRequestInfo;
import com.sylalor.colornote.sync.CheckoutRequestInfoMapper;
import com.sylalor.colornote.sync.ClientSession;
import com.sylalor.colornote.sync.EncryptedPacket;
import com.sylalor.colornote.sync.EncryptedPacketAdapter;
import com.sylalor.colornote.sync.SyncException2;
import com.sylalor.colornote.sync.CheckinItem;
import com.sylalor.colornote.sync.SyncItemMapper;
import com.sylalor.colornote.sync.TaggedPair;
import com.sylalor.colornote.sync.Timestamp;
import com.sylalor.colornote.sync.TimestampMapper;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SyncRequestCodec extends MapBasedConverter<SyncRequest> {

	private final AccountInfoMapper deviceCodec = new AccountInfoMapper();
	private final CheckoutRequestInfoMapper propertiesCodec = new CheckoutRequestInfoMapper();
	/**
	 * Check-in items carry encrypted packets, whose payloads are converted by
	 * EncryptedPacketAdapter.
	 */
	private final SyncItemMapper<EncryptedPacket> checkinSetCodec = new SyncItemMapper<EncryptedPacket>(new EncryptedPacketAdapter());
	/**
	 * The list codec is built in two steps: first a converter for one key-and-item pair, then
	 * ListConverter.wrap to apply it to each element of the check-in list.
	 */
	private final Converter<Map<String, Object>, TaggedPair<Long,CheckinItem<EncryptedPacket>>> checkinMapSerializer = checkinSetCodec.pairConverter();
	private final ListConverter<Map<String, Object>, TaggedPair<Long,CheckinItem<EncryptedPacket>>> checkinMapCodec = ListConverter.wrap(checkinMapSerializer);
	private final AuthorityMapCodec identitiesEtagsCodec = new AuthorityMapCodec();
	
	@Override
	public void fill(SyncRequest entity, Map<String, Object> map) {
		// The API version is fixed on encode. decode requires it to be a String but never compares
		// its value.
		putRaw(map, "apiversion", "1.1");
		putRaw(map, "account_id", entity.accountId);
		putConverted(map, "device", entity.device, deviceCodec);
		putConverted(map, "session_id", entity.sessionUUID, UuidCodec.instance);
		putConverted(map, "properties", entity.properties, propertiesCodec);
		putConverted(map, "client_id", entity.clientUUID, UuidCodec.instance);
		putConverted(map, "repository_built", entity.repository, TimestampMapper.INSTANCE);
		// The base revision goes under the key checkout and is read back from that same key.
		putRaw(map, "checkout", entity.baseRevision);
		putConverted(map, "checkin", TaggedPair.toPairs(entity.checkins), checkinMapCodec);
		putConverted(map, "identities_etags", entity.identitiesEtags, identitiesEtagsCodec);
	}

	@Override
	public SyncRequest decode(Map<String, Object> map) throws SyncException2 {
		// Every entry is required, and a missing or badly typed one makes decode throw
		// SyncException2.
		requireTyped(map, "apiversion", String.class);
		long accountId = requireTyped(map, "account_id", Number.class).longValue();
		ClientSession device = requireConverted(map, "device", deviceCodec);
		UUID clientUUID = requireConverted(map, "client_id", UuidCodec.instance);
		Timestamp repository = requireConverted(map, "repository_built",  TimestampMapper.INSTANCE);
		UUID sessionUUID = requireConverted(map, "session_id", UuidCodec.instance);
		CheckoutRequestInfo info = requireConverted(map, "properties", propertiesCodec);
		long baseRevision = requireTyped(map, "checkout", Number.class).longValue();
		List<TaggedPair<Long,CheckinItem<EncryptedPacket>>> checkinsList = requireConverted(map, "checkin", checkinMapCodec);
		Map<Long, CheckinItem<EncryptedPacket>> checkins = TaggedPair.toMap(checkinsList);
		Map<AccountType, Map<String, String>> identitiesEtags = requireConverted(map, "identities_etags", identitiesEtagsCodec);
		return new SyncRequest(accountId, device, repository, clientUUID, sessionUUID, info, baseRevision, checkins, identitiesEtags);
	}
	
}
