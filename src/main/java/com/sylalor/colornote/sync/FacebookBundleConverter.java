/*
 * Converts a Facebook login Bundle into an AccessToken. Null bundles and unparsable expiry values
 * are sent through Reporter together with the app environment description.
 */
package com.sylalor.colornote.sync;

import android.os.Bundle;

import app.db.convert.TwoWayConverter;

import com.sylalor.colornote.AppEnvironment;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

/**
 * One-way converter from a Facebook login Bundle to AccessToken; backward throws.
 */
public class FacebookBundleConverter implements TwoWayConverter {
    private final Reporter reporter;
    private final AppEnvironment environment;

    public FacebookBundleConverter(Reporter reporter, AppEnvironment environment) {
        this.reporter = reporter;
        this.environment = environment;
    }

    @Override
    public Object fromRaw(Object m) {
        // The raw object must be a Bundle; anything else throws ClassCastException.
        return parseBundle((Bundle) m);
    }

    @Override
    public Object toRaw(Object t) {
        return toBundle((AccessToken) t);
    }

    public Bundle toBundle(AccessToken record) {
        throw new UnsupportedOperationException();
    }

    public AccessToken parseBundle(Bundle bundle) {
        if (bundle != null) {
            return parseToken(bundle);
        }

        // The exception is thrown and caught at once so the report carries a throwable with a
        // stack trace; the method then returns null.
        try {
            throw new NullPointerException();
        } catch (NullPointerException ex) {
            ReportBuilder report = reporter.newReport();
            report.error("Bundle from Facebook: null bundle");
            report.setThrowable(ex);
            report.setParam(environment.describe());
            report.send();
        }

        return null;
    }

    public AccessToken parseToken(Bundle bundle) {
        String token = bundle.getString("access_token");
        String _expiresIn = bundle.getString("expires_in");
        int expiresIn = 0;
        Timestamp expiresAt = null;

        // With no expires_in, the token gets validity 0 and no expiry time.
        if (_expiresIn == null) {
            return new AccessToken(token, 0, null);
        }

        // An unparsable value is reported and leaves expiresIn at 0, so no expiry time is set.
        try {
            expiresIn = Integer.parseInt(_expiresIn);
        } catch (Exception ex) {
            ReportBuilder report = reporter.newReport();
            report.error("Bundle from Facebook: invalid expires_in");
            report.setThrowable(ex);
            report.setParam(environment.describe());
            report.send();
        }

        Timestamp now = Timestamp.now();
        if (expiresIn != 0) {
            // Multiplying by 1000L keeps the product in long; an int product would overflow above
            // about 2,147,483 seconds. Example: expires_in 3600 gives an expiresAt of now plus
            // 3,600,000 ms.
            expiresAt = new Timestamp(now.millis + expiresIn * 1000L);
        }

        return new AccessToken(token, expiresIn, expiresAt);
    }
}
