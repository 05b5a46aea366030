/*
 * Converts a check-in result to and from a list whose first element is the HTTP-like status and
 * whose optional second element depends on it. The layout is [200, revision], [400] or [409,
 * encoded conflict], so 200 with revision 7 becomes [200, 7]. Encoding rejects results whose
 * fields don't match their status, using the -1 revision and null conflict that NoteCheckinResult
 * sets when a value is absent. Decoding reads elements through helpers that turn short lists,
 * wrong types and undecodable conflicts into SyncException2.
 */
package com.sylalor.colornote.sync;

import app.db.convert.Converter;
import app.db.convert.TwoWayConverter;

import java.util.ArrayList;
import java.util.List;

public class CheckinResultListCodec extends Converter<List<Object>, NoteCheckinResult<SyncItem<EncryptedPacket>>> {
  /**
   * Encodes and decodes the conflicting SyncItem carried by a 409 result, with its packet handled
   * by EncryptedPacketAdapter.
   */
  private final SyncItemMapper<EncryptedPacket> conflictDataCodec;

  public CheckinResultListCodec() {
        EncryptedPacketAdapter raw = new EncryptedPacketAdapter();
      conflictDataCodec = new SyncItemMapper<EncryptedPacket>(raw);
    }

    @Override
    public List<Object> encode(NoteCheckinResult<SyncItem<EncryptedPacket>> checkinResult) {
      List<Object> data = new ArrayList<Object>();
      data.add(checkinResult.status);

      switch (checkinResult.status) {
        case 200:
          // -1 is the constructor's "no revision" value, so a 200 without a real revision is
          // refused.
          if (checkinResult.revision != -1) {
            data.add(checkinResult.revision);
          } else {
            throw new IllegalArgumentException();
          }
          break;
        case 400:
          // A 400 result must carry neither a revision nor a conflict; the empty branch below is
          // the accepted case.
          if (checkinResult.revision != -1) {
            throw new IllegalArgumentException();
          }
          if (checkinResult.conflict == null) {
          } else {
            throw new IllegalArgumentException();
          }
          break;
        case 409:
          if (checkinResult.conflict != null) {
            data.add(conflictDataCodec.encode(checkinResult.conflict));
          } else {
            throw new IllegalArgumentException();
          }
          break;
        default:
          throw new IllegalArgumentException("" + checkinResult.status);
      }
      return data;
    }

    @Override
    public NoteCheckinResult<SyncItem<EncryptedPacket>> decode(List<Object> data) throws SyncException2 {
      // Read as Number so that Integer, Long or other numeric types in the list are all accepted.
      int status = castElement(data, 0, Number.class).intValue();
      switch (status) {
        case 200 : {
          long revision = castElement(data, 1, Number.class).longValue();
          return new NoteCheckinResult<SyncItem<EncryptedPacket>>(status, revision);
        }
        case 400 :
          // Any elements after the status are ignored for 400.
          return new NoteCheckinResult<SyncItem<EncryptedPacket>>(status);
        case 409: {
          SyncItem<EncryptedPacket> conflict = decodeElement(data, 1, conflictDataCodec);
          return new NoteCheckinResult<SyncItem<EncryptedPacket>>(status, conflict);
        }
        default :
          throw new SyncException2("" + status);
      }
    }

    /**
     * The cast to R is unchecked, so a wrong element type surfaces inside the converter; a null
     * result from fromRaw is treated as undecodable.
     */
    public <R, V> V decodeElement(List<Object> data, int index, TwoWayConverter<R, V> converter) throws SyncException2 {
    R raw = (R) elementAt(data, index);

    V value = converter.fromRaw(raw);
    if (value == null)
      throw new SyncException2();
    return value;
  }

    /**
     * Class.cast throws ClassCastException on a type mismatch, which is rewrapped so callers only
     * handle SyncException2.
     */
    public <V> V castElement(List<Object> data, int index, Class<V> classOfV) throws SyncException2 {
        Object object = elementAt(data, index);

        try {
            return classOfV.cast(object);
        } catch (ClassCastException e) {
            throw new SyncException2(e);
        }
    }

  /**
   * A list too short for the requested index becomes SyncException2 instead of
   * IndexOutOfBoundsException, e.g. [200] asked for index 1.
   */
  private static Object elementAt(List<Object> data, int index) throws SyncException2 {
    if (data.size() > index) {
      return data.get(index);
    } else {
      throw new SyncException2();
    }
  }
}
