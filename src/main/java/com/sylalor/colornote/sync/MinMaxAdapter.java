/*
 * Maps an AgeRange to "min" and "max" numbers and back. decode reads them with getTyped rather
 * than requireTyped, unlike the adapters that use the require methods.
 */
package com.sylalor.colornote.sync;

import app.db.convert.MapBasedConverter;

import java.util.Map;

public class MinMaxAdapter extends MapBasedConverter<AgeRange> {

    @Override
    public void fill(AgeRange mid, Map<String, Object> map) {
        this.putRaw(map, "min", mid.min);
        this.putRaw(map, "max", mid.max);
    }

    @Override
    public AgeRange decode(Map<String, Object> map) {
        Number min = getTyped(map, "min", Number.class);
        Number max = getTyped(map, "max", Number.class);
        return new AgeRange(min, max);
    }
}
