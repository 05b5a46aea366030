/*
 * Serializable Facebook profile holding names, gender, locale, an etag, age bounds and a picture
 * URL, any of which may be null. getAgeRange wraps the two age bounds in a new AgeRange on each
 * call, and toString prints every field along with that range.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;

public class FacebookProfile implements Serializable {
    final String etag;
    final String fullName;
    final String firstName;
    final String lastName;
    final String gender;
    public final String locale;
    final Number ageMin;
    final Number ageMax;
    final String pictureUrl;

    public FacebookProfile(String etag, String fullName, String firstName,
            String lastName, String gender, String locale,
            Number ageMin, Number ageMax,
            String pictureUrl) {
        this.etag = etag;
        this.fullName = fullName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.gender = gender;
        this.locale = locale;
        this.ageMin = ageMin;
        this.ageMax = ageMax;
        this.pictureUrl = pictureUrl;
    }

    public AgeRange getAgeRange() {
        return new AgeRange(ageMin, ageMax);
    }

    @Override
    public String toString() {
        return String.format("Profile(etag=%s fullName=%s firstName=%s lastName=%s"
                + " gender=%s locale=%s ageRange=%s pictureURL=%s)",
                etag, fullName, firstName, lastName,
                gender, locale, getAgeRange(), pictureUrl);
    }
}
