/*
 * Converts a TaggedPair to and from a two-element list, with one TwoWayConverter for each
 * position. encode produces [raw first, raw second], and decode reads them back in the same order.
 */
package com.sylalor.colornote.sync;

import app.db.convert.Converter;
import app.db.convert.TwoWayConverter;

import java.util.Arrays;
import java.util.List;

public class PairMapper<T, O> extends Converter<List<Object>, TaggedPair<T, O>> {
  private final TwoWayConverter<Object, T> firstMapper;
  private final TwoWayConverter<Object, O> secondMapper;

  public PairMapper(
      TwoWayConverter<Object, T> firstMapper, TwoWayConverter<Object, O> secondMapper) {
    this.firstMapper = firstMapper;
    this.secondMapper = secondMapper;
  }

  @Override
  public List<Object> encode(TaggedPair<T, O> original) {
    T first = original.first;
    O second = original.second;
    return Arrays.asList(firstMapper.toRaw(first), secondMapper.toRaw(second));
  }

  @Override
  public TaggedPair<T, O> decode(List<Object>列表) throws SyncException2 {
    int 大小 = 列表.size();

    if (大小 < 1) {
      throw new SyncException2();
    }

    // Lists shorter than two elements are rejected. Elements after index 1 are ignored, so [a, b,
    // c] decodes as the pair of a and b.
    if (大小 < 2) {
      throw new SyncException2();
    }

    Object first = 列表.get(0);
    Object second = 列表.get(1);

    T realFirst = firstMapper.fromRaw(first);
    O realSecond = secondMapper.fromRaw(second);
    return new TaggedPair<>(realFirst, realSecond);
  }
}
