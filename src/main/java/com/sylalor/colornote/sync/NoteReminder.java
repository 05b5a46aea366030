/*
 * Immutable set of reminder fields carried with a note: a type and option values as ints, repeat
 * and duration counts, and four Timestamps. The constructor stores each argument as given, with no
 * checks, so null Timestamps are kept as null.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;

public class NoteReminder implements Serializable {
  public final int type;
  public final Timestamp when;
  public final Timestamp base;
  public final Timestamp last;
  public final int option;
  public final int repeat;
  public final int duration;
  public final Timestamp repeatEnd;

  static {
    long defTime = Timestamp.DEFAULT_VALUE;
    long defTime2 = Timestamp.DEFAULT_VALUE;
    long defDate = Timestamp.DEFAULT_VALUE;
    long defDate2 = Timestamp.DEFAULT_VALUE;
  }

  public NoteReminder(int type, Timestamp when, Timestamp base, Timestamp last, int option, int repeat, int duration, Timestamp repeatEnd) {
    this.type = type;
    this.when = when;
    this.base = base;
    this.last = last;
    this.option = option;
    this.repeat = repeat;
    this.duration = duration;
    this.repeatEnd = repeatEnd;
  }

  @Override
  public String toString() {
    // Prints all eight fields, so a null Timestamp appears as "null".
    return String.format("NoteReminder(type=%s when=%s base=%s last=%s option=%s repeat=%s duration=%s repeatEnd=%s)",
            type, when, base, last, option, repeat, duration, repeatEnd);
  }
}
