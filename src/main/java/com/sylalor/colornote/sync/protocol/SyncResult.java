/*
 * The server's answer to a sync call. It holds the base and head revisions, a result for each
 * check-in keyed by a Long, and the checked-out items grouped as TaggedPair entries of a Long and
 * a list. It also holds the account and device state, a preference map and a command list. All
 * fields are public and final.
 */
package com.sylalor.colornote.sync.protocol;

import com.sylalor.colornote.sync.AccountStateCommon;
import com.sylalor.colornote.sync.DeviceState;
import com.sylalor.colornote.sync.EncryptedPacket;
import com.sylalor.colornote.sync.NoteCheckinResult;
import com.sylalor.colornote.sync.SyncItem;
import com.sylalor.colornote.sync.TaggedPair;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class SyncResult implements Serializable {
	
	public final long baseRevision;
	public final long headRevision;
	public final Map<Long, NoteCheckinResult<SyncItem<EncryptedPacket>>> checkins;
	public final List<TaggedPair<Long, List<SyncItem<EncryptedPacket>>>> checkouts;
	public final AccountStateCommon account;
	public final DeviceState device;
	public final Map<String, Object> prefs;
	public final List<Object> commands;
	
	public SyncResult(long baseRevision, long headRevision, AccountStateCommon account, 
			DeviceState device, Map<Long, NoteCheckinResult<SyncItem<EncryptedPacket>>> checkins,
			List<TaggedPair<Long, List<SyncItem<EncryptedPacket>>>> checkouts,
			Map<String, Object> prefs,
			List<Object> commands) {
		this.baseRevision = baseRevision;
		this.headRevision = headRevision;
		this.checkins = checkins;
		this.checkouts = checkouts;
		this.account = account;
		this.device = device;
		this.prefs = prefs;
		this.commands = commands;
	}
	
	@Override
	public String toString() {
		// The prefs map is printed under the label session. checkins and checkouts are printed in
		// full, so the output grows with the size of the sync.
		return String.format("SyncResult2(base=%s head=%s checkins=%s checkouts=%s account=%s device=%s session=%s command=%s)", 
				baseRevision, headRevision, checkins, checkouts, account, device, prefs, commands);
	}
	
}
