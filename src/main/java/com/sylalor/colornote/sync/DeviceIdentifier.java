/*
 * Derives a device identifier by joining the build's brand, manufacturer, model and product with a
 * platform device id, separated by colons, then hashing the joined string with SHA-1 and
 * hex-encoding the digest. The platform id is read through FeatureCheck, and if that throws a
 * RuntimeException an empty string takes its place, so a hash is still produced from the build
 * fields alone. The order of fields is part of the result and must not change if existing ids are
 * to stay the same.
 */
package com.sylalor.colornote.sync;

import android.content.Context;
import android.os.Build;

import app.db.codec.HexCodec;
import com.sylalor.colornote.compat.FeatureCheck;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceIdentifier {
    public static String getDeviceId(Context context) {

        String deviceId = readDeviceIdSafe(context);
        return hashDeviceInfo(deviceId);
    }

    public static String hashDeviceInfo(String deviceId) {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        // Brand comes before manufacturer here; reordering the parts changes every generated id.
        String input = joinWithSeparator(":", brand, manufacturer, model, product, deviceId);

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA1");
            // Hashing UTF-8 bytes keeps the result independent of the platform's default charset.
            byte[] hash = digest.digest(input.getBytes("utf-8"));

            return HexCodec.instance.encode(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    static String readDeviceIdSafe(Context context) {
        String deviceId;
        try {
            deviceId = FeatureCheck.getDeviceId(context);
        } catch (RuntimeException e) {
            deviceId = "";
        }
        return deviceId;
    }

    /**
     * Separator goes between parts only, e.g. (":", "a", "b", "c") gives "a:b:c"; no parts gives
     * "", and a null part is appended as "null".
     */
    public static String joinWithSeparator(String separator, String ... parts) {
        StringBuffer buffer = new StringBuffer();

        boolean first = true;
        for (String p : parts) {
            if (first) {
                first = false;
            } else {
                buffer.append(separator);
            }
            buffer.append(p);
        }

        return buffer.toString();
    }
}
