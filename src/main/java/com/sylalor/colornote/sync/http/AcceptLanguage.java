/*
 * Turns one Locale into a BCP 47 language tag for the header; for example Locale.US gives "en-US"
 * and Locale.FRENCH gives "fr".
 */
package com.sylalor.colornote.sync.http;

import java.util.Locale;

/**
 * An Accept-Language value naming one locale.
 */
public class AcceptLanguage {
    private final Locale locale;

    private AcceptLanguage(Locale locale) {
        this.locale = locale;
    }

    public static AcceptLanguage fromLocale(Locale locale) {
        return new AcceptLanguage(locale);
    }

    public String toHeaderValue() {
        return locale.toLanguageTag();
    }
}
