/*
 * Pairs a raw token string with the license object of type T that goes with it. It is
 * Serializable, so the two can be stored or passed together.
 */
package com.sylalor.commons.inapppurchase.billing.datatypes;

import app.billing.BillingListener;

import java.io.Serializable;

public class LicenseToken<T extends BillingListener> implements Serializable {
    private final String raw;
    private final T license;

    public LicenseToken(String raw, T license) {
        this.raw = raw;
        this.license = license;
    }

    public String getRaw() {
        return raw;
    }

    public T getLicense() {
        return license;
    }

    @Override
    public String toString() {
        // The raw string appears in full in the output.
        return String.format("LicenseToken(raw=%s lic=%s)", raw, license);
    }
}
