/*
 * Builds a user-agent string from an AppVersion plus device details. Each part is a "Name/value"
 * token, and the tokens are joined by single spaces. Values that vary are URL-encoded, so an
 * embedded space becomes "+" and cannot split a token.
 */
package com.sylalor.colornote.sync;

import android.os.Build;

import app.db.codec.BaseCodec;
import com.sylalor.colornote.util.TextUtils2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class AppVersionUserAgent extends BaseCodec<AppVersion> {
    /**
     * The device parts are computed once, when the class loads, and shared by all encodings.
     */
    private static final String osVersion = "Android/" + Build.VERSION.RELEASE;
    private static final String apiLevel = "Android-api/" + Build.VERSION.SDK_INT;
    private static final String brand = "Brand/" + urlEncode(Build.BRAND);
    private static final String model = "Model/" + urlEncode(Build.MODEL);
    private static final String manufacturer = "Manufacturer/" + urlEncode(Build.MANUFACTURER);

    private static String urlEncode(String s) {
        try {
            // UTF-8 is always supported by Java, so the fallback to the raw string is not expected
            // to run.
            return URLEncoder.encode(s, "UTF-8");
        } catch ( UnsupportedEncodingException ignore) {
            // never
        }
        return s;
    }

    @Override
    public AppVersion decode(String o) {
        parseVersion(o);
        return null;
    }

    @Override
    public String encode(AppVersion value) {
        List<String> ua = new ArrayList<>();

        ua.add("ColorNote/" + urlEncode(value.getVersionTag()));
        ua.add("ColorNoteFlavor/" + urlEncode(value.flavor));
        ua.add("ColorNoteBuildType/" + urlEncode(value.buildType));
        ua.add(apiLevel);
        ua.add(osVersion);
        ua.add(brand);
        ua.add(model);
        ua.add(manufacturer);
        return TextUtils2.join(" ", ua);
    }

    public AppVersion parseVersion(String product) {
        throw new UnsupportedOperationException();
    }

}
