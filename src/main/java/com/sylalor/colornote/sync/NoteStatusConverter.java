/*
 * Converts a note status string to and from a pair of flags, {state, archived}, using two lookup
 * tables with the same five keys. Decoding looks the string up in both, so "archived" gives {0,
 * 0x10} and "hidden" gives {0x100, 0}. Encoding reads the state first and only looks at the
 * archived flag when the state is 0, so {0x10, 0x10} encodes as "recyclebin", and an unrecognised
 * state encodes as "normal".
 */
package com.sylalor.colornote.sync;

import app.db.convert.Converter;

import java.util.HashMap;

public class NoteStatusConverter extends Converter<String, int []> {
  private final HashMap<String, Integer> stateFlags;
  private final HashMap<String, Integer> archivedFlags;

  public NoteStatusConverter() {
    stateFlags = buildStateFlags();
    archivedFlags = buildArchivedFlags();
  }

  /**
   * Only "archived" sets the archived flag; every other status leaves it 0.
   */
  private static HashMap<String, Integer> buildArchivedFlags() {
    final HashMap<String, Integer> table = new HashMap<String, Integer>();

    table.put("normal", 0x0);
    table.put("archived", 0x10);
    table.put("recyclebin", 0x0);
    table.put("deleted", 0x0);
    table.put("hidden", 0x0);
    return table;
  }

  /**
   * "archived" keeps state 0 because it is told apart by the archived flag alone.
   */
  private static HashMap<String, Integer> buildStateFlags() {
    final HashMap<String, Integer> table = new HashMap<String, Integer>();

    table.put("normal", 0x0);
    table.put("archived", 0x0);
    table.put("recyclebin", 0x10);
    table.put("deleted", 0x20);
    table.put("hidden", 0x100);
    return table;
  }

  private Integer archivedFlagOf(String encoded) throws SyncException2 {
    Integer flag = archivedFlags.get(encoded);
    if (flag == null) {
      throw new SyncException2(encoded);
    }
    return flag;
  }

  private Integer stateFlagOf(String encoded) throws SyncException2 {
    Integer flag = stateFlags.get(encoded);
    if (flag == null) {
      throw new SyncException2(encoded);
    }
    return flag;
  }

  @Override
  public String encode(int[] flags) {
    // Expects an array of at least two elements, state first and archived second.
    int state = flags[0];
    int archived = flags[1];

    switch (state) {
      case 0 : {
          if (archived == 0x10) {
            return "archived";
          } else {
            return "normal";
          }
        }
      case 0x10 : return "recyclebin";
      case 0x20 : return "deleted";
      case 0x100 : return "hidden";
      // Unrecognised state values are not rejected but fall back to "normal".
      default :
          return "normal";
    }
  }

  @Override
  public int[] decode(String encoded) throws SyncException2 {
    // An unknown string fails here, in the first lookup; the tables share their keys, so the
    // second lookup then finds a value.
    int state = stateFlagOf(encoded);
    int archived = archivedFlagOf(encoded);

    return new int[] { state, archived };
  }
}
