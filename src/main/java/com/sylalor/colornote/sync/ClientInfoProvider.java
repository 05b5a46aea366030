/*
 * Describes the running client: a fixed android platform, the screen-size name as its type, the
 * installed app's version tag, and a user-agent string encoded from that same AppVersion. All
 * values are read afresh on each call.
 */
package com.sylalor.colornote.sync;

import android.content.Context;

import com.sylalor.colornote.ScreenLayout;

public class ClientInfoProvider {
    private final Context context;

    public ClientInfoProvider(Context context) {
        this.context = context;
    }

    public ClientInfo buildClientInfo() {
        String screenSizeName = ScreenLayout.getScreenSizeName(context);
        AppVersion currentVersion = AppVersion.fromInstalledPackage(context);
        String userAgent = new AppVersionUserAgent().encode(currentVersion);
        return new ClientInfo(
                "android",
                screenSizeName,
                currentVersion.getVersionTag(),
                userAgent);
    }
}
