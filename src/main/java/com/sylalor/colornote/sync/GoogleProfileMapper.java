/*
 * Converts a FacebookProfile to and from a flat map of string fields plus one nested ageRange
 * entry built by MinMaxAdapter. Every field is read with getTyped rather than requireTyped, and
 * decode declares no checked exception.
 */
package com.sylalor.colornote.sync;

import app.db.convert.MapBasedConverter;

import java.util.Map;

public class GoogleProfileMapper extends MapBasedConverter<FacebookProfile> {
    private static final MinMaxAdapter ageRangeMapper = new MinMaxAdapter();

    @Override
    public void fill(FacebookProfile profile, Map<String, Object> map) {
        putRaw(map, "etag", profile.etag);
        putRaw(map, "fullName", profile.fullName);
        putRaw(map, "firstName", profile.firstName);
        putRaw(map, "lastName", profile.lastName);
        putRaw(map, "gender", profile.gender);
        putRaw(map, "locale", profile.locale);
        // The age range is stored as one nested value, while the constructor below takes its
        // bounds as two separate numbers.
        putConverted(map, "ageRange", profile.getAgeRange(), ageRangeMapper);
        // The pictureUrl field is stored under the shorter key picture, and decode reads that same
        // key.
        putRaw(map, "picture", profile.pictureUrl);
    }

    @Override
    public FacebookProfile decode(Map<String, Object> map) {
        String etag = getTyped(map, "etag", String.class);
        String fullName = getTyped(map, "fullName", String.class);
        String firstName = getTyped(map, "firstName", String.class);
        String lastName = getTyped(map, "lastName", String.class);
        String gender = getTyped(map, "gender", String.class);
        String locale = getTyped(map, "locale", String.class);
        AgeRange ageRange = getConverted(map, "ageRange", ageRangeMapper);
        // A null age range gives null for both bounds, so the profile is built with min and max
        // null.
        Number min = (ageRange != null) ? ageRange.min : null;
        Number max = (ageRange != null) ? ageRange.max : null;
        String pictureUrl = getTyped(map, "picture", String.class);

        return new FacebookProfile(etag, fullName, firstName, lastName, gender, locale,
                min, max, pictureUrl);
    }

}
