/*
 * Keeps a Context so callers can get the hashed device identifier without passing one each time.
 */
package com.sylalor.colornote.sync;

import android.content.Context;

public class DeviceIdProvider {
    private final Context context;

    public DeviceIdProvider(Context context) {
        this.context = context;
    }

    String getDeviceId() {
        return DeviceIdentifier.getDeviceId(context);
    }
}
