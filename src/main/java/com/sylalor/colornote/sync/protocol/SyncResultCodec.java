/*
 * Converts a SyncResult to and from the map returned by a sync call. BASE, HEAD, account and
 * device are required. checkin, checkout, prefs and commands are optional and default to empty
 * collections on decode, so a decoded result never holds null for those four. Nested values go
 * through dedicated mappers, while prefs and commands stay raw.
 */
package com.sylalor.colornote.sync.protocol;

import app.db.convert.MapBasedConverter;

import com.sylalor.colornote.sync.AccountMapConverter;
import com.sylalor.colornote.sync.AccountStateCommonMapper;
import com.sylalor.colornote.sync.AccountStateCommon;
import com.sylalor.colornote.sync.DeviceState;
import com.sylalor.colornote.sync.DeviceStateMapper;
import com.sylalor.colornote.sync.EncryptedPacket;
import com.sylalor.colornote.sync.NoteCheckinResult;
import com.sylalor.colornote.sync.SyncException2;
import com.sylalor.colornote.sync.SyncItem;
import com.sylalor.colornote.sync.SyncRecordListMapper;
import com.sylalor.colornote.sync.TaggedPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncResultCodec extends MapBasedConverter<SyncResult> {
	private final AccountStateCommonMapper accountCodec = new AccountStateCommonMapper();
	private final DeviceStateMapper deviceCodec = new DeviceStateMapper();
	private final AccountMapConverter checkinsCodec = new AccountMapConverter();
	private final SyncRecordListMapper checkoutsCodec = new SyncRecordListMapper();

	@Override
	public void fill(SyncResult entity, Map<String, Object> map) {
		// The revisions use the upper-case keys BASE and HEAD, unlike the lower-case keys of the
		// other entries.
		putRaw(map, "BASE", entity.baseRevision);
		putRaw(map, "HEAD", entity.headRevision);
		putConverted(map, "account", entity.account, accountCodec);
		putConverted(map, "device", entity.device, deviceCodec);
		putConverted(map, "checkin", entity.checkins, checkinsCodec);
		putConverted(map, "checkout", entity.checkouts, checkoutsCodec);
		// prefs and commands are written as they are, with no conversion of their contents.
		putRaw(map, "prefs", entity.prefs);
		putRaw(map, "commands", entity.commands);
	}

	@Override
	public SyncResult decode(Map<String, Object> map) throws SyncException2 {
		long baseRevision = requireTyped(map, "BASE", Number.class).longValue();
		long headRevision = requireTyped(map, "HEAD", Number.class).longValue();
		AccountStateCommon account = requireConverted(map, "account", accountCodec);
		DeviceState device = requireConverted(map, "device", deviceCodec);
		Map<Long, NoteCheckinResult<SyncItem<EncryptedPacket>>> checkins
		 = getConverted(map, "checkin", checkinsCodec);
		List<TaggedPair<Long, List<SyncItem<EncryptedPacket>>>> checkouts
		= getConverted(map, "checkout", checkoutsCodec);
		// The raw Map and List classes make these unchecked assignments, and the element types are
		// not checked here.
		Map<String, Object> prefs = getTyped(map, "prefs", Map.class);
		List<Object> commands = getTyped(map, "commands", List.class);
		// A reply holding only BASE, HEAD, account and device still decodes, with empty
		// collections in place of nulls, so callers can iterate without null checks.
		if (checkins == null) {
			checkins = new HashMap<Long, NoteCheckinResult<SyncItem<EncryptedPacket>>>();
		}
		if (checkouts == null) {
			checkouts = new ArrayList<TaggedPair<Long, List<SyncItem<EncryptedPacket>>>>();
		}
		if (prefs == null) {
			prefs = new HashMap<String, Object>();
		}
		if (commands == null) {
			commands = new ArrayList<Object>();
		}
		return new SyncResult(baseRevision, headRevision, account, device, checkins, checkouts, prefs, commands);
	}

}
