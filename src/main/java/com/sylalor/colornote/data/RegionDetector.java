/*
 * Singleton that answers whether the device's country is China. It reads the country again on each
 * detect call rather than caching it, and the first non-empty value wins.
 */
package com.sylalor.colornote.data;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Tells whether the device is in mainland China: by the SIM's country, else the network's, else
 * the default locale.
 */
public class RegionDetector {
    /**
     * Created by the first getInstance and kept for the life of the process; later calls ignore
     * their context argument.
     */
    private static RegionDetector instance;

    private final Context context;

    private RegionDetector(Context context) {
        this.context = context;
    }

    public static synchronized RegionDetector getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the singleton does not keep an Activity alive.
            instance = new RegionDetector(context.getApplicationContext());
        }
        return instance;
    }

    public boolean detect() {
        String country = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // Either call may return an empty string, for example without a SIM, hence the
            // fallbacks.
            country = tm.getSimCountryIso();
            if (TextUtils.isEmpty(country)) {
                country = tm.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Case-insensitive, so "CN" and "cn" both give true; any other or empty country gives
        // false.
        return "cn".equalsIgnoreCase(country);
    }
}
