/*
 * Pairs an encrypted SyncItem with a string NoteBody; copyWithTag rebuilds the item with that body
 * under the same key and status, or returns null when there is no body.
 */
package com.sylalor.colornote.sync;

public class SyncRecordHolder {
    public final SyncItem<EncryptedPacket> item;
	public final NoteBody<String> tag;

	public SyncRecordHolder(SyncItem<EncryptedPacket> item,
                            NoteBody<String> packet, CryptoException cex) {
		this.item = item;
		this.tag = packet;
    }

	public SyncItem<String> copyWithTag() {
        if (tag == null) {
            return null;
        }
        return new SyncItem<String>(item.key, item.status, tag);
	}
}
