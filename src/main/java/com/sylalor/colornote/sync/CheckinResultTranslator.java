/*
 * Builds two converter chains from one EncryptedPacketCodec and applies them to maps of check-in
 * data keyed by note id. sessionCodec turns check-in items carrying strings into items carrying
 * EncryptedPacket, and resultMapper runs CheckinResultDecoder over each check-in result so that
 * 409 conflicts come back as SyncRecordHolder. The two public methods differ in failure handling:
 * decodeCheckins fails as a whole, while decryptResults drops the entries that fail.
 */
package com.sylalor.colornote.sync;

import app.db.convert.MapFactory;
import com.sylalor.colornote.util.converter.IdentityConverter;
import com.sylalor.colornote.util.converter.MapConverter;

import java.util.HashMap;
import java.util.Map;

public class CheckinResultTranslator {
  private final SyncRecordPacketConverter sessionCodec;
  private final CheckinResultDecoder<SyncRecordHolder> checkinDecoder;
  private final MapConverter<Long, NoteCheckinResult<SyncItem<EncryptedPacket>>, Long, NoteCheckinResult<SyncRecordHolder>> resultMapper;

  public CheckinResultTranslator(EncryptedPacketCodec encodedPacketCodec) {
    sessionCodec = new SyncRecordPacketConverter(new EncryptPacketConverter(new PacketStringConverter(encodedPacketCodec)));
    // Conflicts go through packet decryption, then note-body decryption, then per-item decryption,
    // and finally into a SyncRecordHolder.
    checkinDecoder = new CheckinResultDecoder<SyncRecordHolder>(new SyncResultConverter(new SyncItemDecrypter(new NoteBodyDecrypter(new DecryptPacketConverter(encodedPacketCodec)))));
    // Keys pass through unchanged; each value is decoded by checkinDecoder.
    resultMapper = new MapConverter<>(MapFactory.instance, new IdentityConverter<Long>(), checkinDecoder);
  }

  public Map<Long, NoteCheckinResult<SyncRecordHolder>> decodeCheckins(Map<Long, NoteCheckinResult<SyncItem<EncryptedPacket>>> checkinResults) {
    try {
      return resultMapper.convert(checkinResults);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public Map<Long, CheckinItem<EncryptedPacket>> decryptResults(Map<Long, CheckinItem<String>> encrypged) {
    Map<Long, CheckinItem<EncryptedPacket>> decrypted = new HashMap<Long, CheckinItem<EncryptedPacket>>();

    for (Long id : encrypged.keySet()) {
      CheckinItem<String> encryptedRecord = encrypged.get(id);
      CheckinItem<EncryptedPacket> record;
      try {
        record = sessionCodec.convert(encryptedRecord);
      } catch (CryptoException e) {
        continue;
      }
      decrypted.put(id, record);
    }
    return decrypted;
  }
}
